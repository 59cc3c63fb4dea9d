package com.dalvolio.oner.lifa.helper.ftp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import androidx.core.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvolio.oner.lifa.R;
import com.dalvolio.oner.lifa.helper.CustomHttpClient;
import com.dalvolio.oner.lifa.helper.Debugger;
import com.dalvolio.oner.lifa.plugin.DB;
import com.dalvolio.oner.lifa.plugin.HelperFunctions;
import com.dalvolio.oner.lifa.services.AppService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;

public class FTPService {
    private static final String TAG = "FTPService ";
    private static boolean downloadRunning = false;

    public static final String PATH_DOWNLOAD = Environment.getExternalStorageDirectory() + "/w4n/DownToPrint/";
    public static final String PATH_UPLOAD = Environment.getExternalStorageDirectory() + "/w4n/RemoteDownload/";
    public static final String PATH_TMP = Environment.getExternalStorageDirectory() + "/w4n/Temp/";


    int noFilesToDL = 0;
    int noFilesDLsuccess = 0;
    boolean isLoginOk = false;
    boolean working = false;
    int portNumber = 21;


    String userName;
    String password;
    String hostName;
    String[] ftp;
    boolean upload;
    String kdNr;
    String name;
    String[] list;
    String imei;
    private Context cntxt = null;
    private DB dhelp = null;
    private String gateAddress = null;





    public FTPService(boolean isUpload, Context cntxt, DB dhelp) {
        Log.d(TAG, "FTPService onCreate");
        this.dhelp = dhelp;


        //restore the saved overlay position, if any
        try {
            float lastX = this.dhelp.getFloatSetting("w4f_file_overlay_pos_x", -1);
            float lastY = this.dhelp.getFloatSetting("w4f_file_overlay_pos_y", -1);

            Log.w(TAG, "FTPService  from db: lastX=" + lastX + "; lastY=" + lastY);

            if (lastX >= 0 && lastY >= 0 && overlay == null) {
                //there is a saved position.. get screen size and dimensions
                if (screenSize == null)
                    screenSize = new Point();

                this.getWindowManager().getDefaultDisplay().getSize(screenSize);
                prevParams =
                        new LayoutParams(
                                LayoutParams.WRAP_CONTENT
                                , LayoutParams.WRAP_CONTENT
                                , WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                                , WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                , PixelFormat.TRANSLUCENT
                        );
                prevParams.x = (int) (lastX * screenSize.x);
                prevParams.y = (int) (lastY * screenSize.y);
                Log.w(TAG, "FTPService  savedPos to Pixels: x = " + prevParams.x);
                Log.w(TAG, "FTPService  savedPos to Pixels: y = " + prevParams.y);
            }
        } catch (Exception ex) {
        }


        if (!isUpload && dhelp == null)
            Log.w(TAG, "FTPService  FTPService download.. no db_connection provided!");

        this.cntxt = cntxt;


        try
        {
            this.kdNr = AppService.dhelp.getStringSetting("w4n_lizenz_lizenznehmer", "");
            this.name = AppService.dhelp.getStringSetting("w4n_lizenz_auth", "");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }


        TelephonyManager tmc = (TelephonyManager) cntxt.getSystemService(Context.TELEPHONY_SERVICE);


        try
        {
            if(ActivityCompat.checkSelfPermission(cntxt, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(cntxt, R.string.no_imei, Toast.LENGTH_LONG).show();
                return;
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, "FTPService  error checking permission for imei or making toast of it: "+ex.getClass().getSimpleName());
            ex.printStackTrace();
            return;
        }


        this.imei = tmc.getDeviceId();

        this.upload = isUpload;
        if (upload)
            isUpload();
        else
            setDownloadSettings();
    }

    /**
     * methode um herauszufinden ob gerade eine operation laeuft
     *
     * @return boolean true wenn eine operation laueft , sonst false
     * */
    public boolean isWorking() {
        return working;
    }

    /**
     * methode um herauszufinden ob gerade eine download laeuft
     *
     * @return boolean true wenn download laeuft, sonst false
     * */
    public static boolean isDownload() {
        return downloadRunning;
    }

    /**
     * SUB_TASK: herunterladen der Server Zugangsdaten (Login,Passwort)
     */
    public class CallFTPSettings extends AsyncTask<String, String, String> {
        int dataDownResp = 3;
        String[] resArr = null;
        HashMap<String, String> postParameters = null;

        @Override
        public void onPreExecute() {
            postParameters = new HashMap<String, String>();

            postParameters.put("kdnr", kdNr);
            postParameters.put("fzg", name);
            postParameters.put("imei", imei);
            postParameters.put("order", "update");

            Log.d(TAG, "FTPService onpreEcecute");
        }

        @Override
        protected String doInBackground(String... params) {

            String logText = "";
            String response;
            try {
                // Send login request

                CustomHttpClient httpPostTemp = new CustomHttpClient();
                Log.d(TAG, "FTPService LogURL: " + AppService.dhelp.getStringSetting("LogURL", ""));
                response = httpPostTemp.executeHttpPost(
                        AppService.dhelp.getStringSetting("LogURL", "") + "login.php",
                        postParameters
                );

                if (response.contains("404 - File or directory not found."))
                {
                    logText = "FTPService  err 4:\n" + response;
                    Log.d(TAG, "FTPService  mistake = " + logText);
                    Debugger.write(TAG + logText, true);
                    dataDownResp = 4;//server error
                    return null;
                }
            } catch (Exception e) {

                logText = "FTPService  err 2: ";
                for (int i = 0; i < e.getStackTrace().length; i++) {
                    logText += e.getStackTrace()[i].toString() + "\n";
                }
                Log.d(TAG, "FTPService  mistake = " + logText);
                Debugger.write(TAG + logText, true);
                dataDownResp = 5;//some other error happened
                return null;
            }

            String result = response.toString().trim();

            if (result.startsWith("success"))
            {
                dataDownResp = 1;
                resArr = result.split(";");

                ftp = resArr[3].split(",");

                hostName = ftp[0];
                portNumber = Integer.valueOf(ftp[1]);
                userName = ftp[2];
                password = ftp[3];
            }
            else if (result.startsWith("NOT"))
            {
                dataDownResp = 2;
            }
            else if (result.contains("wrong name"))
            {
                dataDownResp = 3;//wrong car, customer or imei
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (dataDownResp == 1) {
                //transfer files
                if(upload)
                    doUpload();
                else
                    new DownloadDataFromServer().execute("start");
            }
        }
    }

    private void setDownloadSettings()
    {
        //the server settings come from the server, then the transfer starts
        new CallFTPSettings().execute("start");
    }

    /**
     * SUB_TASK: Upload file of the Service data to the Server (on demand)
     */
    private void isUpload() {
        File fil = new File(PATH_UPLOAD);

        list = fil.list();
        if(list == null)
            return;
        int totalFiles = 0;
        for (int i = 0; i < list.length; i++) {
            Log.d(TAG, "FTPService list: " + list[i]);
            totalFiles++;
        }
        Log.d(TAG, "FTPService totalFiles: " + totalFiles);

        if(totalFiles > 0)
            setDownloadSettings();
    }

    public void doUpload()
    {
        for (String s : list) {
            new UploadDataToServer().execute(s);
        }

    }
    /**
     * SUB_TASK: Upload file of the Service data to the Server (on demand)
     */

    public class UploadDataToServer extends AsyncTask<String, String, String>
    {

        FTPClient client;
        FTPSClient client2;
        boolean dataUpResp = false;
        FileOutputStream fos = null;
        HashMap<String, String> postParameters = null;

        @Override
        public void onPreExecute() {
            try
            {
                client = new FTPClient();
            }
            catch (Exception ex)
            {
                Log.d(TAG, "FTPService  FTP - client nicht erstllt");
                ex.printStackTrace();
            }

            File verzeichnis2 = new File(PATH_UPLOAD);
            if(!verzeichnis2.exists())
            {
                verzeichnis2.mkdirs();
            }
        }

        /**
         * Uploads the given file into the customer/car directory on the server
         */
        @Override
        protected String doInBackground(String... en) {
            noFilesToDL = en.length;
            String in = en[0];
            String logText = "";

            try
            {
                working = true;

                client.connect(InetAddress.getByName(hostName), portNumber);

                isLoginOk = client.login(userName, password);

                client.enterLocalPassiveMode();

                client.changeWorkingDirectory("/remoteDownload/");

                boolean isKdNrVerzF = false;
                FTPFile[] remoteFiles = client.listDirectories();
                if(remoteFiles.length == 0){
                    client.makeDirectory(kdNr + "/");
                    isKdNrVerzF = true;
                }
                for (int i = 0; i < remoteFiles.length; i++)
                {
                    if (remoteFiles[i].equals(kdNr))
                    {
                        client.changeWorkingDirectory("/remoteDownload/" + kdNr + "/");
                        isKdNrVerzF = true;
                    }
                }
                if (!isKdNrVerzF)
                {
                    client.makeDirectory(kdNr + "/");
                }

                client.changeWorkingDirectory("/remoteDownload/" + kdNr+"/");

                client.listDirectories();

                boolean isCarNrVerzF = false;
                if(remoteFiles.length == 0){
                    client.makeDirectory(name + "/");
                    isCarNrVerzF = true;
                }
                for (int i = 0; i < remoteFiles.length; i++)
                {
                    if (remoteFiles[i].equals(kdNr))
                    {
                        client.changeWorkingDirectory("/remoteDownload/" + kdNr + "/"+name+"/");
                        isCarNrVerzF = true;
                    }
                }
                if (!isCarNrVerzF)
                {
                    client.makeDirectory(name + "/");
                }

                client.changeWorkingDirectory("/remoteDownload/" + kdNr+"/"+name+"/");

                client.setFileType(FTP.BINARY_FILE_TYPE);

                client.enterLocalPassiveMode();

                File localFile = new File(PATH_UPLOAD + in);
                FileInputStream input = new FileInputStream(localFile);
                boolean error = client.storeFile(localFile.getName(), input);

                Log.d(TAG, "FTPService " + localFile.getPath() + " Erfolgreicher Upload? " + error);
                if(error) {
                    noFilesDLsuccess++;
                    dataUpResp = true;
                    localFile.delete();
                }
                input.close();

                list = null;

                client.disconnect();

            }
            catch (SocketException exc)
            {
                logText = "FTPService  err 3\n";
                for (int i = 0; i < exc.getStackTrace().length; i++) {
                    logText += exc.getStackTrace()[i].toString() + "\n";
                }
            }
            catch(UnknownHostException exc)
            {
                logText = "FTPService  err 4\n";
                for (int i = 0; i < exc.getStackTrace().length; i++) {
                    logText += exc.getStackTrace()[i].toString() + "\n";
                }
            }
            catch (IOException exc)
            {
                logText = "FTPService  err 5\n";
                for (int i = 0; i < exc.getStackTrace().length; i++) {
                    logText += exc.getStackTrace()[i].toString() + "\n";
                }
            }

            return null;
        }

        /**
         * Logs the result of the upload
         **/
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            working = false;
            if (!isLoginOk || noFilesDLsuccess != noFilesToDL)
            {
                if(isLoginOk)
                    Log.e(TAG, "FTPService  upload not complete: files present= " + noFilesToDL +" files uploaded successfully= "+ noFilesDLsuccess);
                else
                    Log.e(TAG, "FTPService  nothing uploaded: server did not accept login (username/password)");
            }
            else if (AppService.DEBUG)
            {
                Log.d(TAG, "FTPService  upload ready");
            }

        }
    }

    /**
     * SUB_TASK: Download file of the Service data from the Server (on demand)
     */
    public class DownloadDataFromServer extends AsyncTask<String, String, String> {

        FTPClient client;
        boolean downResp = false;
        FileOutputStream fos = null;
        HashMap<String, String> postParameters = null;

        @Override
        public void onPreExecute()
        {
            try {
                client = new FTPClient();
                client.setConnectTimeout(10000);
                client.setDataTimeout(10000);

            }
            catch (Exception ex)
            {
                Log.d(TAG, "FTPService  FTP - client nicht erstllt");
                ex.printStackTrace();
            }
            File verzeichnis2 = new File(PATH_DOWNLOAD);
            if(!verzeichnis2.exists())
            {
                verzeichnis2.mkdirs();
            }
        }

        /**
         * Downloads all files of the device directory into the temp folder
         */
        @Override
        protected String doInBackground(String... en) {

            try
            {

                Log.d(TAG, "FTPService  connecting to "+hostName);

                working = true;

                downloadRunning = true;
                Intent m = new Intent("com.dalvolio.oner.lifa.service.down.RUNNING");
                cntxt.sendBroadcast(m);
                dhelp.setBoolSetting("w4n_ftp_dl_active", true);//tell the world download is beginning


                client.connect(InetAddress.getByName(hostName), portNumber);

                if(client.login(userName, password))
                {
                    isLoginOk = true;
                    Log.d(TAG, "FTPService  login success");
                }
                else
                {
                    Log.d(TAG, "FTPService  client.login returned fase");
                    isLoginOk = false;
                }

                client.enterLocalPassiveMode();

                if(client.changeWorkingDirectory("/Uploades/"))
                    Log.d(TAG, "FTPService  switched to directory Uploades");
                else
                    Log.d(TAG, "FTPService  no directory Uploades or no rights to view it");

                FTPFile[] ftpFiles = client.listDirectories();
                boolean imeiDirFound = false;

                for (int i = 0; i < ftpFiles.length; i++)
                {
                    if (ftpFiles[i].getName().contains(imei))
                    {
                        Log.d(TAG, "FTPService  found imei directory.. checking if files are present..");
                        imeiDirFound = client.changeWorkingDirectory("/Uploades/" + imei+"/");
                        break;
                    }
                }


                client.setFileType(FTP.BINARY_FILE_TYPE);

                client.enterLocalPassiveMode();



                String[] stringArray = client.listNames();


                if(stringArray == null || !imeiDirFound)
                {
                    //no files to download
                    client.disconnect();
                    downloadRunning = false;
                    dhelp.setBoolSetting("w4f_ftp_docs_avail", false);
                    dhelp.setBoolSetting("w4n_ftp_dl_active", false);
                    working = false;
                    return null;
                }

                noFilesToDL = stringArray.length;
                noFilesDLsuccess = 0;

                for(String sA : stringArray)
                {
                    File file = new File(PATH_TMP + sA);
                    if (!isInsideFolder(new File(PATH_TMP), file))
                    {
                        Log.e(TAG, "FTPService  skipping file outside of temp folder: " + sA);
                        continue;
                    }
                    Log.d(TAG, "FTPService created file: " + file.getAbsolutePath() + ". Starting download to that file..");
                    client.setBufferSize(1024 * 1024 * 2);//2MB buffer
                    FileOutputStream output = new FileOutputStream(file);
                    if (client.retrieveFile(sA, output))
                    {
                        noFilesDLsuccess++;
                        downResp = true;
                        Log.d(TAG, "FTPService Successful download");
                        AppService.dhelp.insertFtpFile(sA, 0);

                        output.close();

                        client.dele(sA);
                    }
                    else
                    {
                        Log.e(TAG, "FTPService  error downloading file! Code: "+client.getReplyCode()+" Trying to delete file..");
                        list = null;
                        output.close();
                        file.delete();
                        Log.e(TAG, "FTPService file deleted successfully.");
                    }
                }

                client.logout();

                client.disconnect();

                dhelp.setBoolSetting("w4f_ftp_docs_avail", false);
                dhelp.setBoolSetting("w4n_ftp_dl_active", false);
                downloadRunning = false;

            }
            catch (SocketException exc)
            {
                Log.d(TAG, "FTPService  exception on ftp download: "+exc.getClass().getSimpleName());
                exc.printStackTrace();
                try{
                    dhelp.setBoolSetting("w4n_ftp_dl_active", false);
                }catch(Exception dex){Log.e(TAG, "FTPService  SocketException: 2nd exception on setBoolSetting w4n_ftp_dl_active to false");}

                String logText = "FTPService  err 3\n";

                for (int i = 0; i < exc.getStackTrace().length; i++) {
                    logText += exc.getStackTrace()[i].toString() + "\n";
                }

            }
            catch(UnknownHostException exc)
            {
                Log.d(TAG, "FTPService  exception on ftp download: "+exc.getClass().getSimpleName());
                exc.printStackTrace();
                String logText = "FTPService  err 4\n";

                for (int i = 0; i < exc.getStackTrace().length; i++) {
                    logText += exc.getStackTrace()[i].toString() + "\n";
                }
                try{
                    dhelp.setBoolSetting("w4n_ftp_dl_active", false);
                }catch(Exception dex){Log.e(TAG, "FTPService  SocketException: 2nd exception on setBoolSetting w4n_ftp_dl_active to false");}
            }
            catch (IOException exc)
            {
                Log.d(TAG, "FTPService  exception on ftp download: "+exc.getClass().getSimpleName());
                exc.printStackTrace();

                try{
                    dhelp.setBoolSetting("w4n_ftp_dl_active", false);
                }catch(Exception dex){Log.e(TAG, "FTPService  SocketException: 2nd exception on setBoolSetting w4n_ftp_dl_active to false");}

                String logText = "FTPService  err 5\n";

                for (int i = 0; i < exc.getStackTrace().length; i++) {
                    logText += exc.getStackTrace()[i].toString() + "\n";
                }
            }
            catch (RemoteException exc)
            {
                Log.d(TAG, "FTPService  exception on ftp download: "+exc.getClass().getSimpleName());
                exc.printStackTrace();
                try{
                    dhelp.setBoolSetting("w4n_ftp_dl_active", false);
                }catch(Exception dex){Log.e(TAG, "FTPService  SocketException: 2nd exception on setBoolSetting w4n_ftp_dl_active to false");}

            }
            catch (Exception exc)
            {Log.d(TAG, "FTPService  exception on ftp download: "+exc.getClass().getSimpleName());
                exc.printStackTrace();
                try{
                    dhelp.setBoolSetting("w4n_ftp_dl_active", false);
                }catch(Exception dex){Log.e(TAG, "FTPService  SocketException: 2nd exception on setBoolSetting w4n_ftp_dl_active to false");}

            }
            // the download has ended, also after a failure, so what is in Temp can be moved
            downloadRunning = false;
            return null;

        }

        /**
         * Acknowledges the download, moves the files and notifies the user
         **/
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            sendAckChat();

            moveFromTempToDown();

            working = false;
            if (noFilesDLsuccess == noFilesToDL && isLoginOk)
            {
                Log.d(TAG, "FTPService  download ready #files:" + noFilesDLsuccess);

                Intent inty = new Intent();
                inty.setAction("com.dalvolio.oner.lifa.service.down.SUCCESS");
                inty.putExtra("no_of_files", noFilesDLsuccess);
                cntxt.sendBroadcast(inty);

                if(noFilesDLsuccess > 0)
                {
                    //documents downloaded; notify user with sound and overlay
                    playDocSound();
                    conditionalShowDocArrivedOverlay(cntxt.getResources().getString(R.string.ftp_new));
                }
            }
            else
            {
                if(isLoginOk)
                    Log.e(TAG, "FTPService  Download incomplete: files to download="+noFilesToDL+" files successfully downloaded="+noFilesDLsuccess);
                else
                    Log.e(TAG, "FTPService  Download skipped: server did NOT accept the login (username / password)!");
            }
        }
    }


    public boolean sendAckChat()
    {
        //format the message to write in chat in order to inform the sender that all files were downloaded to device

        try
        {
            File file = new File(PATH_TMP);
            if(!file.exists()){
                file.mkdirs();
                return false;
            }

            if(file.isDirectory()){
                //list all the files
                File[] allFiles = file.listFiles();
                if(allFiles.length == 0) return false;

                String msg = "Folgende Datei(en) wurde(n) erfolgreich auf das Gerät heruntergeladen:\r\n";
                //iterate through all the files to append their names to the message
                for (int i = 0; i < allFiles.length; i++) {
                    msg+=allFiles[i].getName()+"\r\n";
                }

                //queue the chat message for sending to the gate address
                dhelp.insertToSend(HelperFunctions.buildChatCmd(
                        msg
                        , imei
                        , new Date())
                        , 0
                        , 3
                        , 0
                        , 0
                        , this.getGateAddress()
                );

            }
            else
            {
                Log.e(TAG, "FTPService  Temp is not a folder!");
                return false;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    private static boolean isInsideFolder(File base, File file) throws IOException
    {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    public String getGateAddress()
    {
        if(this.gateAddress == null || this.gateAddress.length() == 0)
        {
            try
            {
                this.gateAddress = dhelp.getStringSetting("w4n_server_url", "gate.example:30175");
            }
            catch(Throwable tr)
            {
                Log.e(TAG, "FTPService  error getting w4n_server_url setting");
                tr.printStackTrace();
            }
        }
        return this.gateAddress;
    }

    public static boolean moveFromTempToDown()
    {
        if(downloadRunning)
            return false;

        File src = new File(PATH_TMP);
        File dst = new File(PATH_DOWNLOAD);

        if(!src.exists()){
            src.mkdirs();
            return true;
        }

        if(!dst.exists())
            dst.mkdirs();

        if(src.isDirectory()){
            File[] allFiles = src.listFiles();
            for (int i = 0; i < allFiles.length; i++) {
                String name = allFiles[i].getName();
                if(new File(PATH_DOWNLOAD+name).exists())
                    new File(PATH_DOWNLOAD+name).delete();
                allFiles[i].renameTo(new File(PATH_DOWNLOAD+name));
            }
        }
        else
        {
            Log.e(TAG, "FTPService  Temp is not a folder!");
            return true;
        }

        return true;
    }

    /**
     * Shows the document arrived overlay unless the app is in front with the screen on.
     *
     * @param assistMsg text shown in the overlay
     */
    public void conditionalShowDocArrivedOverlay(String assistMsg)
    {
        String frontPackage = getFrontPackage()[0];
        Log.d(TAG, "FTPService  conditionalShowDocArrivedOverlay front is "+frontPackage);

        //check if way4fleet is in front and make overlay show only if not
        if(frontPackage.endsWith("com.dalvolio.oner.lifa"))
        {
            //check if screen is on, show alert to activate screen if off
            PowerManager pm = (PowerManager) cntxt.getSystemService(Context.POWER_SERVICE);
            pm.isScreenOn();

            if(checkScreenOn())
                Log.d(TAG, "FTPService  conditionalShowChatOverlay way4fleet is front.. overlay not shown");
            else
            {
                Log.d(TAG, "FTPService  conditionalShowChatOverlay way4fleet is front but screen is off.. show alert to activate screen!");
                startFloatingAlert(assistMsg);
            }
        }
        else
        {
            startFloatingAlert(assistMsg);
        }
    }


    /**
     * checks if any display is not in state <code>STATE_OFF</code>
     * @return true if a display is found not to be in state <code>STATE_OFF</code>, or if the check fails.
     */
    public boolean checkScreenOn()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= 20) {
                DisplayManager dm = (DisplayManager) cntxt.getSystemService(Context.DISPLAY_SERVICE);
                boolean screenOn = false;
                for (Display display : dm.getDisplays()) {
                    if (display.getState() != Display.STATE_OFF) {
                        screenOn = true;
                        break;
                    }
                }
                return screenOn;
            }
            else
            {
                PowerManager pm = (PowerManager) cntxt.getSystemService(Context.POWER_SERVICE);
                return pm.isScreenOn();
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, "FTPService  checkScreenOnOff: error checking screen state: "+ex.getClass().getSimpleName());
            ex.printStackTrace();
            return true;
        }
    }

    private void playDocSound() {

        Thread t = new Thread() {
            public void run() {
                try {
                    Uri alertSound = Uri.parse("android.resource://" + cntxt.getPackageName() + "/2131165184");
                    Ringtone r = RingtoneManager.getRingtone(cntxt, alertSound);
                    r.play();
                } catch (Exception e) {
                    Log.d(TAG, "FTPService  chatOverlay playing Sound EXEPTION: ");
                }
                Log.d(TAG, "FTPService playing Sound: ");

            }
        };

        t.start();
    }



    /**
     * ---------
     * OVERLAY for DOCUMENT ARRIVED NOTIFIER
     * --------
     */
    WindowManager wm = null;
    private WindowManager getWindowManager()
    {
        if (wm == null)
        {
            try
            {
                wm = ((WindowManager) cntxt.getSystemService(Context.WINDOW_SERVICE));
            } catch (Exception e)
            {
            }
        }

        return wm;
    }

    public static LinearLayout overlay = null;
    static LayoutParams prevParams = null;
    int startXY[] = new int[]{0, 0};
    int viewXY[] = new int[]{0, 0};

    Point screenSize = null;


    private void startFloatingAlert(String msg_in)
    {
        Log.d(TAG, "FTPService  show overlay for new chat outside dalvolio");
        final String msg = msg_in;
        Thread overlayThread = new Thread()
        {
            @SuppressLint("NewApi")
            @Override
            public void run()
            {
                //remove any existing overlays for chat
                Intent i = new Intent("com.dalvolio.oner.lifa.gate.close_chat_overlays");
                try {cntxt.sendBroadcast(i);}
                catch(Exception ex){ex.printStackTrace();}

                LayoutInflater inflater = (LayoutInflater) cntxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (overlay != null)
                {
                    prevParams = (LayoutParams) overlay.getLayoutParams();
                    closeSelf(overlay);
                }


                overlay = (LinearLayout) inflater.inflate(R.layout.floating_docnotifier, null);

                overlay.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        //getting the coords and filtering by action
                        int x = (int) event.getRawX(), y = (int) event.getRawY();
                        int action = event.getAction();

                        switch (action & MotionEvent.ACTION_MASK)
                        {
                            case MotionEvent.ACTION_DOWN:
                                startXY = new int[]{x, y};
                                if (viewXY == null)
                                    viewXY = new int[]{0, 0};

                                overlay.getLocationOnScreen(viewXY);

                                if (screenSize == null)
                                    screenSize = new Point();

                                getWindowManager().getDefaultDisplay().getSize(screenSize);
                                break;

                            case MotionEvent.ACTION_UP:
                                break;

                            case MotionEvent.ACTION_MOVE:
                                LayoutParams lp = null;

                                // the calculations to have the movement in the display as the finger moves
                                try
                                {
                                    lp = new LayoutParams(
                                            LayoutParams.WRAP_CONTENT
                                            , LayoutParams.WRAP_CONTENT
                                            , WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                                            , WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                            , PixelFormat.TRANSLUCENT
                                    );
                                    lp.x = viewXY[0] + (x - startXY[0]) - screenSize.x / 2 + overlay.getWidth() / 2;
                                    lp.y = viewXY[1] + (y - startXY[1]) - screenSize.y / 2 + overlay.getHeight() / 2;

                                    int xyval[] = new int[]{lp.x, lp.y};

                                    prevParams = lp;

                                    getWindowManager().updateViewLayout(overlay, lp);
                                }
                                catch (Exception ex)
                                {
                                }
                                break;

                            default:
                                break;
                        }

                        return true;
                    }

                });


                //getting the widgets

                Button closeButton = (Button) overlay.findViewById(R.id.close_button);
                Button btnShow = (Button) overlay.findViewById(R.id.show_button);
                TextView txtPreview = (TextView) overlay.findViewById(R.id.textpreview);

                txtPreview.setText(msg);
                //the preview text is not clickable
                txtPreview.setClickable(false);

                // onclick listeners
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //close the overlay
                        closeSelf(v);
                    }
                });

                btnShow.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        //open the app at the arrived documents, then close the overlay
                        Log.d(TAG, "FTPService  floating chat: open w4f to show");

                        Intent i = new Intent("android.intent.action.MAIN");
                        i.setComponent(new ComponentName("com.dalvolio.oner.lifa", "com.dalvolio.oner.lifa.LiFa"));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("goto", "document_arrived");

                        try
                        {
                            cntxt.startActivity(i);
                        }
                        catch(Exception ex)
                        {
                            Log.e(TAG, "FTPService  exceptin starting way4fleet from DocArrivedOverlay");
                        }
                        closeSelf(v);
                    }
                });


                LayoutParams windowParams =
                        new LayoutParams(
                                LayoutParams.WRAP_CONTENT
                                , LayoutParams.WRAP_CONTENT
                                , WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                                , WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                , PixelFormat.TRANSLUCENT
                        );


                if (prevParams != null)
                {
                    windowParams.x = prevParams.x;
                    windowParams.y = prevParams.y;
                }
                else
                    windowParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

                getWindowManager().addView(overlay, windowParams);
            }

            private void closeSelf(View childView)
            {
                if (overlay != null && getWindowManager() != null)
                {
                    try
                    {
                        getWindowManager().removeView(overlay);
                    }
                    catch (Exception ex)
                    {
                        Log.w(TAG, "FTPService " + "Exception on removeView for floating button. It may have been removed before.");
                    }
                }
                else
                {
                    try
                    {
                        getWindowManager().removeView((View) childView.getParent());
                    }
                    catch (Exception ex)
                    {
                        Log.w(TAG, "FTPService " + "Exception on removeView for floating button. It may have been removed before.");
                    }
                }
                overlay = null;
            }

        };

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(overlayThread);
    }
    /**
     * ---------
     * END OVERLAY for DOCUMENT ARRIVED NOTIFIER
     * ---------
     */


    @SuppressLint("NewApi")
    public String [] getFrontPackage()
    {
        String currentApp = "";
        String currentActivity="";
        if(Build.VERSION.SDK_INT >= 21)
        {
            UsageStatsManager usm = (UsageStatsManager) cntxt.getSystemService(Context.USAGE_STATS_SERVICE);

            Calendar cal=Calendar.getInstance();
            cal.add(Calendar.MINUTE,-1);
            Calendar hour=Calendar.getInstance();
            hour.add(Calendar.HOUR,-1);

            Calendar year=Calendar.getInstance();
            hour.add(Calendar.HOUR,-12);

            Calendar now = Calendar.getInstance();

            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY
                    , cal.getTimeInMillis()
                    , now.getTimeInMillis()
            );

            if(appList == null || appList.isEmpty())
            {
                Calendar todate = Calendar.getInstance();
                usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY
                        , hour.getTimeInMillis()
                        , todate.getTimeInMillis()
                );
            }

            if(appList == null || appList.isEmpty())
            {
                Calendar todate = Calendar.getInstance();
                usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY
                        , year.getTimeInMillis()
                        , todate.getTimeInMillis()
                );
            }

            if (appList != null && !appList.isEmpty())
            {
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : appList)
                {
                    mySortedMap.put(usageStats.getLastTimeUsed(),usageStats);
                }

                UsageStats recentStats = mySortedMap.get(mySortedMap.lastKey());

                currentApp = "";
                if (!mySortedMap.isEmpty())
                    currentApp = recentStats.getPackageName();
            }
        }
        else
        {
            ActivityManager am = (ActivityManager) cntxt.getSystemService(Context.ACTIVITY_SERVICE);

            currentApp = ((ActivityManager.RunningTaskInfo)am.getRunningTasks(1).get(0)).topActivity.getPackageName();
            currentActivity = ((ActivityManager.RunningTaskInfo)am.getRunningTasks(1).get(0)).topActivity.getClassName();
        }
        return new String[]{currentApp, currentActivity};
    }
}
