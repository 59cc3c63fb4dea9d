/*
 * Background update check. onPreExecute reads two stored settings on the calling thread.
 * doInBackground posts them, along with the device id and order=update, to the update server and
 * sorts the reply into a dataDownResp code. For a "success" reply, onPostExecute runs doDownload
 * to compare the server's plugin versions with the installed packages, then sends the plugin list
 * and the reply's fourth field as broadcast extras.
 */
package com.dalvolio.oner.lifa.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvolio.oner.lifa.services.AppService;

import java.util.HashMap;

/**
 * Asks the server for plugin updates and broadcasts AVAILUPDATE if an installed version differs.
 */
public class TryUpdate extends AsyncTask<Context, String, String> {
    private static final String TAG = "TryUpdate ";

    /**
     * Static, so it holds the context from the most recent execution across all instances;
     * onPostExecute broadcasts through it.
     */
    private static Context appContext;
    /**
     * 1 means a success reply, 2 a reply starting with NOT, 3 "wrong name", 4 the server's 404
     * page and 5 a request exception. 3 is also the starting value, so an unrecognised reply stays
     * 3. Only 1 leads to any action.
     */
    int dataDownResp = 3;
    /**
     * The reply split on ";": index 2 holds the comma-separated plugin entries and index 3 is sent
     * as the ftp extra.
     */
    String[] resArr = null;
    String kd="",nam="";


    HashMap<String, String> postParameters = null;


    @Override
    public void onPreExecute() {

        // This only logs. The calls below then throw inside the try, which leaves kd and nam
        // empty.
        if(AppService.dhelp==null)
            Log.e(TAG,TAG+" Error onTryUpdate.onPreExecute: AppService.dhelp = null!");
        try{
            kd=AppService.dhelp.getStringSetting("w4n_lizenz_lizenznehmer", "");
            nam=AppService.dhelp.getStringSetting("w4n_lizenz_auth", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, TAG + "onpreEcecute");

    }
    @Override
    protected String doInBackground(Context... appContexts) {
        appContext = appContexts[0];

        TelephonyManager tManager = (TelephonyManager) appContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tManager.getDeviceId();
        postParameters = new HashMap<String, String>();
        postParameters.put("kdnr", kd);
        postParameters.put("fzg", nam);
        postParameters.put("imei", imei);
        postParameters.put("order", "update");

        String response;
        try {

            response = new CustomHttpClient().executeHttpPost(
                    "https://admin.updates.example/Login/DeviceLogin.ashx", postParameters);
            Log.d(TAG, TAG + " response = " + response);


            if (response.contains("404 - File or directory not found.")) {
                String mistake = TAG+" err 4:\n" + response;
                Log.d(TAG, TAG + " mistake = " + mistake);
                dataDownResp = 4;
                return null;
            }
        } catch (Exception e) {
            String mistake = TAG+" err 2: ";
            for (int j = 0; j < e.getStackTrace().length; j++) {
                mistake += e.getStackTrace()[j].toString() + "\n";
            }
            Log.d(TAG, TAG + " mistake = " + mistake);
            dataDownResp = 5;
            return null;
        }
        // Trimmed so that leading whitespace does not defeat the startsWith checks.
        response = response.toString().trim();
        if (response.startsWith("success"))
        {
            dataDownResp = 1;

            resArr = response.split(";");

        } else  if (response.startsWith("NOT")) // NOt Success
            dataDownResp = 2;
        else if (response.contains("wrong name"))
            dataDownResp = 3;




        return null;
    }


    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(dataDownResp == 1) {
            if(doDownload()){
                Intent intent = new Intent();
                intent.setAction("com.dalvolio.oner.lifa.AVAILUPDATE");
                intent.putExtra("plugins", resArr[2]);
                intent.putExtra("ftp",resArr[3]);
                appContext.sendBroadcast(intent);
            }else
                Log.d(TAG,TAG+"Update UNAVAILABLE");
        }
    }

    private boolean doDownload(){
        // Each entry has the form version#name, and version is compared with the local
        // "versionCode.versionName". For example, "12.1.4#.nav.apk" maps to package
        // com.dalvolio.oner.lifa.nav and counts as current only if the local code is 12 and the
        // name is 1.4.
        String[] plugins=resArr[2].split(",");

        for(String str:plugins){
            String fName=null;
            String[] trPlugins=str.split("#");
            try {
                // A name ending in "LiFa" refers to this app's own package. For other names, the
                // part before the last "." is appended to the package prefix.
                if(!trPlugins[1].endsWith("LiFa"))
                    fName="com.dalvolio.oner.lifa"+trPlugins[1].substring(0,trPlugins[1].lastIndexOf("."));
                else
                    fName=appContext.getPackageName();
                Log.d(TAG,TAG+" to install = "+fName);
                String verCode = appContext.getPackageManager().getPackageInfo(fName, 0).versionCode+"."+appContext.getPackageManager().getPackageInfo(fName, 0).versionName;

                Log.d(TAG,TAG+" local Vers = "+verCode+" server Vers = "+trPlugins[0]);
                // The first entry whose version differs means an update is available.
                if(!verCode.equals(trPlugins[0]))
                    return true;
            } catch (PackageManager.NameNotFoundException e) {
                String mistake = TAG+" err 2: "+"NEUINSTALLATION für "+fName+"\n";
                for (int j = 0; j < e.getStackTrace().length; j++) {
                    mistake += e.getStackTrace()[j].toString() + "\n";
                }
                // A package that is not installed also counts as an available update.
                return true;
            } catch (IndexOutOfBoundsException e) {
                // Reached for entries without "#", and for non-LiFa names without "."; such
                // entries are skipped and never count as updates.
                Log.d(TAG,TAG+" skipped malformed plugin entry = "+str);
            }
        }
        return false;
    }
}
