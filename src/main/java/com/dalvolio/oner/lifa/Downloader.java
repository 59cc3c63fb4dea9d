/*
 * Updates plugin APKs from an FTP server, then hands them to the system installer. The intent
 * carries a comma-separated server spec and plugin list. Work starts only once the DB service is
 * bound, and the list is walked from its last entry down. Up-to-date entries are registered in the
 * DB and dropped, while the rest are fetched by a downloadData task and a watchdog thread restarts
 * any transfer that stalls. When every entry is handled, the downloaded APKs go to the installer
 * one at a time, each return through onResume triggering the next, and finally control goes back
 * to the LiFa activity.
 */
package com.dalvolio.oner.lifa;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import androidx.core.content.FileProvider;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.dalvolio.oner.lifa.helper.CallSettings;
import com.dalvolio.oner.lifa.helper.ErrorHandling;
import com.dalvolio.oner.lifa.plugin.DB;
import com.dalvolio.oner.lifa.receiver.IgnitionReceiver;
import com.dalvolio.oner.lifa.services.AppService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class Downloader extends Activity {
	static String TAG = "Downloader ";
	/**
	 * Local folder that downloads are written to; startInstall builds the same path on its own
	 * when it hands files to the installer.
	 */
	String 		PATH = Environment.getExternalStorageDirectory() + "/w4n/";
	/**
	 * Remote folder, set for each entry by downloadNeeded to the stable, alpha or beta channel
	 * before the task runs.
	 */
	private String 		DOWN_PATH = "/plugins/";
	/**
	 * ApkName is shared by the download task, the watchdog log and the installer step; PackageName
	 * is overwritten by every insertDB call.
	 */
	public String		ApkName, PackageName;
	public static DB	dhelp = null;

	/**
	 * Replaced from the "ftp" extra in onCreate; 21 is only the default FTP control port until
	 * then.
	 */
	String		hostName = "";
	int 		portNumber = 21;
	String 		userName="";
	String 		password="";

	/**
	 * Index of the plugin entry being checked or downloaded, counted down from the last entry to
	 * -1 by next() and onPostExecute.
	 */
	int 		anzZaehler = 0;
	int 		anzUrsprung = 0;
	/**
	 * -2 means the install stage has not started, so onResume does nothing; 0 or more is the index
	 * of the next APK to install; -1 means all have been handed over.
	 */
	int 		anzInstall = -2;
	private Button btnCancelAll;
	private Thread downloadRestarter;
	/**
	 * Entries have the form "version#suffix"; next() removes up-to-date entries, so after the
	 * download phase only downloaded entries remain.
	 */
	List<String> plugins = new ArrayList<>();
	/**
	 * Replaced on every restart, because an AsyncTask instance can be executed only once.
	 */
	downloadData DD = null;
	/**
	 * Downloading is started only from onServiceConnected, so next() and the task never run before
	 * dhelp is set.
	 */
	private ServiceConnection svcDB = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG,TAG + " DB onServiceConnect");
			dhelp = DB.Stub.asInterface(service);
			try {
				// Retry limit comes from settings (default 50); the ongoing flag set here is
				// cleared again in onDestroy.
				maxRetries = dhelp.getIntSetting("w4f_dl_retries",50);
				dhelp.setBoolSetting("w4n_update_ongoing", true);
			}
			catch(Exception e) {
				e.printStackTrace();
			}

			next();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			dhelp = null;
			// Unbinding here is why onDestroy tolerates IllegalArgumentException from a second
			// unbind.
			unbindService(svcDB);
		}

	};
	static ProgressDialog progressDialog;

	private CallSettings	settingsLoader = null;
	/**
	 * Refreshed by every progress update and every restart; the watchdog measures stalls against
	 * this time.
	 */
	private Date lastUpdateDownload = new Date();
    private int retryCount = 0;
    private int maxRetries=50;
	/**
	 * True from onCreate until the activity is finishing or destroyed; static so other components
	 * can check whether an update is running.
	 */
	public static boolean active = false;

	public void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState); 
		final Intent ser;
		setContentView(R.layout.downloader);      
		active=true;
		final int orientation=getResources().getConfiguration().orientation;
		setRequestedOrientation(orientation);
		ser = new Intent("com.dalvolio.osk.DB");
		ser.setClassName("com.dalvolio.oner.lifa", "com.dalvolio.oner.lifa.db.DBShare");
		bindService(ser, svcDB, Context.BIND_AUTO_CREATE);
		// The "ftp" extra must read "host,port,user,password"; a missing field or a non-numeric
		// port throws here and aborts onCreate.
		String[] ftpInfo = getIntent().getExtras().getString("ftp").split(",");
		Log.d(TAG,TAG + " intent-extra(plugins)=" + getIntent().getExtras().getString("plugins"));
		String[] pl = getIntent().getExtras().getString("plugins").split(",");
		for (int i = 0; i < pl.length; i++){
			plugins.add(pl[i]);						
		}
		// With three entries the counter starts at 2, so the last entry is handled first.
		anzZaehler = plugins.size()-1;
		anzUrsprung = anzZaehler;
		hostName = ftpInfo[0];
		portNumber = Integer.valueOf(ftpInfo[1]);
		userName=ftpInfo[2];
		password=ftpInfo[3];
		Log.d(TAG,TAG + " onCreate finished");
	} 
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override 
	protected void onPause() {
		super.onPause();
		if(isFinishing()){
			active=false;
		}
	}
	@Override
	public void onDestroy() 
	{ 
		super.onDestroy(); 
		active=false;
		try {
			dhelp.setBoolSetting("w4n_update_ongoing", false );
			Log.d(TAG,TAG + " onDestroy: w4n_update_ongoing set to false");
		} catch (Exception e) {
			Log.e(TAG,TAG + " onDestroy: error writing w4n_update_ongoing to false" );
			e.printStackTrace();
		}
		if (downloadRestarter != null && downloadRestarter.isAlive()){
			downloadRestarter.interrupt();
		}
		if (progressDialog != null && progressDialog.isShowing()){
			progressDialog.cancel();
		}
		if (DD != null && !DD.isCancelled()){
			DD.cancel(true);
		}
		try {
			unbindService(svcDB);
		} catch (IllegalArgumentException e) {
			Log.w(TAG,TAG + " onDestroy: DB service was already unbound");
		}
		Log.d(TAG,TAG + " onDestroy finished");
	}

	@Override 
	protected void onResume() {
		super.onResume();
		// After the installer returns, continue with the next APK; on the first resume anzInstall
		// is still -2 and nothing happens.
		if (anzInstall >= 0){
			startInstall();
		} else {
			// anzInstall is -1 here once every APK was handed over, so the user is told and sent
			// back to LiFa.
			if (anzInstall != -2){
				Toast.makeText(getApplicationContext(),
						getString(R.string.no_update), Toast.LENGTH_LONG).show();
				Intent in = new Intent(this, LiFa.class);
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(in);
				finish();
			}
		}
	}
	
	private void LoadSettings()
	{
		String str_lizenznehmer = "Teststellung";
		String str_auth = "Mustermann";

		// Only one dialog is held in the static field, so any earlier one is dismissed before it
		// is replaced.
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getResources().getString(R.string.settings_loading));
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(settingsLoader!=null) {
					try{ settingsLoader.cancel(); } catch(Exception e) { e.printStackTrace(); }
					progressDialog.dismiss();
				}
			}
		});

		progressDialog.show();
		try {
			str_lizenznehmer = dhelp.getStringSetting("w4n_lizenz_lizenznehmer", "Teststellung");
			str_auth = dhelp.getStringSetting("w4n_lizenz_auth", "Mustermann");
		}
		catch(Exception e) { e.printStackTrace(); }
		// If the DB read fails, the default values set above are passed on unchanged.
		settingsLoader = new CallSettings(this,str_lizenznehmer,str_auth,true);
	}

	private void insertDB(String pl) {
		// Entry "version#suffix": s[1] is the suffix appended to the app's package prefix.
		String[] s = pl.split("#");
		String temp;
		PackageName = "com.dalvolio.oner.lifa"+s[1];
		Log.d(TAG,TAG + "insertDB: " + PackageName);

		try{
			List<String> PN = dhelp.selectAllPackageNames();
			Boolean schonDa = false;					
			for(int i =0; i < PN.size(); i++){
				Log.d(TAG,TAG + "scho da: " + PN.get(i));	
				// Prefix match, so an already registered package whose name merely extends this
				// one also counts as present.
				if(PN.get(i).startsWith("com.dalvolio.oner.lifa"+s[1])){			
					schonDa = true;
				}
			}

			if (!schonDa){	
				// Drops the suffix's leading separator: ".x.Y" gives "x.Y", stored under type "x";
				// a suffix that then starts with "LiFa" is stored as "main".
				temp = s[1].substring(1);
				Log.d(TAG,TAG + " temp = "+temp);

				if (temp.startsWith("LiFa")){
					dhelp.insertPlugName(PackageName, "main", s[0]);
				} else {
					dhelp.insertPlugName(PackageName, temp.substring(0,temp.indexOf(".")), s[0]);	
				}
			}
		} catch(Exception e){
			// The stack trace is joined line by line and passed to ErrorHandling instead of being
			// rethrown.
			String message = TAG + " err 1\n";
			for (int z=0;z<e.getStackTrace().length;z++)
				message+=e.getStackTrace()[z].toString() + "\n";

			new ErrorHandling(getBaseContext(), message, true);																	
		}
	}

	/**
	 * Returns true when the current entry's package is missing or its local version differs from
	 * the server version, and picks DOWN_PATH as a side effect.
	 */
	private boolean downloadNeeded(){
		String ourVersion = null;
		String toInst = null;
		Log.d(TAG,TAG + " install = " + plugins.get(anzZaehler));
		String[] pl = plugins.get(anzZaehler).split("#");
		try {
			// For ".x.Y" the package checked is the prefix plus ".x"; a suffix ending in "LiFa"
			// checks this app itself.
			if (!pl[1].endsWith("LiFa")){
				toInst = "com.dalvolio.oner.lifa"+pl[1].substring(0, pl[1].lastIndexOf("."));
			} else {
				toInst =  this.getPackageName();
			}

			Log.d(TAG,TAG + " to install = " + toInst);
			PackageInfo p = getPackageManager().getPackageInfo(toInst,0);
			// The local version is versionCode and versionName joined by a dot, e.g. 12 and "3.4"
			// give "12.3.4", and must equal pl[0] exactly to skip the download.
			ourVersion = p.versionCode + "." + p.versionName;
			Log.d(TAG,TAG + " local Vers = " + ourVersion + " server Vers = " + pl[0]);
		} catch (PackageManager.NameNotFoundException e1) {
			// not installed yet, so it has to be downloaded
		}
		Boolean update=false;
		if (ourVersion != null && ourVersion.equals(pl[0])){
			return false;
		}
		
		for (int i =0;i<pl.length;i++){
			Log.d(TAG,TAG + " pl["+i+"]="+pl[i]);
		}
		// Channel letter in the server version: "A" means alpha and "B" means beta; B is checked
		// second, so it wins if both appear; with neither, stable is used.
		if(pl[0].toUpperCase().contains("A"))
		{
			DOWN_PATH="/plugins_alpha/";
			update=true;
		}
		if(pl[0].toUpperCase().contains("B"))
		{
			Log.d(TAG,TAG + " downloading " + pl[0] + " from plugins_beta");
			DOWN_PATH="/plugins_beta/";
			update=true;
		}
		if(!update)
		{
			DOWN_PATH="/plugins/";
		}
		return true;
	}
	
	// Watchdog: restarts the current download if no progress was reported for more than 20 seconds
	private void startDownloadRestarterThread(){
		// Returns early if the watchdog is already running, so one thread serves all plugins until
		// startInstall or onDestroy interrupts it.
		if (downloadRestarter != null && downloadRestarter.isAlive()) return;

		downloadRestarter = new Thread() {
			@Override
			public void run() {
				boolean stop = false;
				while(!stop) {
					try {
						sleep(2000);

						// Example: last progress 25 s ago gives diffseconds 25, which is above 20
						// and triggers a restart; checks run every 2 s.
						long diffseconds = ( (new Date()).getTime() - lastUpdateDownload.getTime() ) / 1000;
						if (diffseconds > 20 ) {
							Log.w(TAG,TAG + " download has stopped since " + diffseconds + " seconds. Restart dl for file " + ApkName);
							restartCurrentDl();
						} else {
							Log.w(TAG,TAG + " download check: LicenceStatus. Last update was " + diffseconds + " seconds before" );
						}
					} catch(InterruptedException ie) {
						stop = true;
					}
				}
			}
		};
		downloadRestarter.start();
	}

	private void restartCurrentDl(){
		// Reset first so the watchdog waits a full 20 s before judging the restarted transfer.
		lastUpdateDownload = new Date();

		// retryCount is reset to 0 per plugin; with the limit at 50, fifty restarts are made and
		// the next stall returns to LiFa.
		if (retryCount >= maxRetries) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(Downloader.this, getResources().getString(R.string.downloader_restart) + " " + ApkName, Toast.LENGTH_SHORT).show();
					Intent in = new Intent(Downloader.this, LiFa.class);
					in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(in);
					finish();
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (retryCount == 0) {
						Toast.makeText(Downloader.this, getResources().getString(R.string.downloader_restart) + " " + ApkName, Toast.LENGTH_SHORT).show();
					}
					retryCount++;
					// The dialog is rebuilt rather than reused so its message shows the new retry
					// count.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					showProgressDialog();

					// cancel(true) interrupts the old worker, so its exception handlers see the
					// interruption and skip their own restart.
					if (DD != null && !DD.isCancelled()){
						DD.cancel(true);
					}
					DD = new downloadData();
					DD.execute(ApkName);
				}
			});
		}

	}

	private void next(){
		int i;
		if(anzZaehler>=0){
			// Example: entry "3.1#.x.Y" gives "y.apk", the text after the last dot, lowercased.
			ApkName =  plugins.get(anzZaehler).substring(plugins.get(anzZaehler).lastIndexOf(".")+1).toLowerCase(Locale.getDefault()) + ".apk";
			if (downloadNeeded()) {
				retryCount = 0;
				startDownloadRestarterThread();

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				progressDialog = null;

				showProgressDialog();

				DD = new downloadData();
				Log.w(TAG, TAG + " calling DD.execute(" + ApkName + ")");
				DD.execute(ApkName);

			} else {
				hideProgressDialog();
				// Skipped entries are registered and removed, so only downloaded entries stay for
				// the install phase.
				insertDB(plugins.get(anzZaehler));
				plugins.remove(anzZaehler);
				anzZaehler--;
				// Recursion adds one stack frame per consecutive up-to-date entry.
				next();
			}

		} else {
			i = 0;
			while (i < plugins.size() && !plugins.get(i).toLowerCase().endsWith("lifa")){
				i++;
			}
			// Last index of the remaining (downloaded) entries; an empty list gives -1, which
			// startInstall treats as "nothing to update".
			anzInstall = plugins.size()-1;
			if (anzInstall >= -1){
				startInstall();
			} else {
				onResume();
			}
		}
	}

	public void showProgressDialog(){
		if (progressDialog != null){
			if ( ! progressDialog.isShowing()){
				progressDialog.show();
			}
		} else {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			String msg;
			msg = getString(R.string.downloader_loading) + " " + ApkName + "..";
			if (retryCount > 0){
				// Appends the retry count and the limit to the message, e.g. "3/50)".
				msg += "\n"+ getString(R.string.downloader_retry_show)+ retryCount + "/" + maxRetries + ")";
			}
			progressDialog.setMessage(msg);
			// Back press cannot close the dialog; only the Cancel button leaves, returning to
			// LiFa.
			progressDialog.setCancelable(false);

			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(android.R.string.cancel), new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Toast.makeText(getApplicationContext(), getText(R.string.downloader_cancel_desc), Toast.LENGTH_LONG).show();
					Intent in = new Intent(Downloader.this, LiFa.class);
					in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(in);
					finish();
				}
			});
			progressDialog.show();
		}
	}

	/**
	 * The download task calls this only when the percentage rises; the timestamp it sets is what
	 * keeps the watchdog from restarting.
	 */
	public void updateProgressBar(final int progress){
		runOnUiThread(new Runnable() {
			@Override
		    public void run() {
		        lastUpdateDownload = new Date();
				// The dialog may have been hidden or dropped by a restart, so it is rebuilt before
				// setting progress.
				if (progressDialog == null)
					showProgressDialog();
				progressDialog.setProgress(progress);
		    }
		});
	}

	public void hideProgressDialog(){
		if (progressDialog != null) {
			progressDialog.cancel();
		}
		progressDialog = null;
	}
	/**
	 * With -1, reports that nothing is left to install and returns to LiFa; otherwise installs the
	 * APK at anzInstall.
	 */
	public void startInstall() {
		if (downloadRestarter != null && downloadRestarter.isAlive()){
			downloadRestarter.interrupt();
		}
		if(anzInstall==-1)
		{
			
			Toast.makeText(getApplicationContext(), getString(R.string.no_update), Toast.LENGTH_LONG).show();
			
			try {
				if (dhelp != null){
						// Reports the state to the gate through IgnitionReceiver, using the stored
						// "igni" flag.
						boolean iOff = dhelp.getBoolSetting("igni", false);
						IgnitionReceiver ir = new IgnitionReceiver(dhelp);
						ir.buildSendMessageToGate(getBaseContext(), iOff, true, "downloader");
				} else {
					Log.e(TAG, TAG + " after update: dhelp is null, so sending of sw versions possible" );
				}
			} catch(Exception ex) {
				Log.e(TAG, TAG + " updates wureden installiert aber Fehler beim Senden des Softwarestands über IgnitionReceiver: " + ex.getClass().getSimpleName());
				ex.printStackTrace();
			}
			Log.w(TAG, TAG + "startInstall: anzInstall == -1" );
			if (plugins == null || plugins.size() == 0){
				Log.w(TAG, TAG + "startInstall: plugins is empty" );
				Intent in = new Intent(this, LiFa.class);
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(in);
				finish();
			} else {
				boolean printPlugins = false;
				if (dhelp != null){
					try {
						if (dhelp.getBoolSetting("w4n_debug_all", false) || dhelp.getBoolSetting("w4n_debug_all", false))
							printPlugins = true;
					} catch (Exception e) {
					}
					if (printPlugins){
						for (int plcount=0; plcount<plugins.size();plcount++){
							Log.w(TAG, TAG + " plugin("+plcount+")=" + plugins.get(plcount));
						}
					}
				}
				Intent in = new Intent(this, LiFa.class);
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(in);
				finish();
			}
			
		}
		else
		{

			// Broadcast with the update flag before each installer launch.
			Intent i = new Intent();
			i.setAction("com.dalvolio.oner.lifa.FINISH");
			i.putExtra("update", true);
			sendBroadcast(i);
			ApkName =  plugins.get(anzInstall).substring(plugins.get(anzInstall).lastIndexOf(".")+1).toLowerCase(Locale.getDefault()) + ".apk";

			insertDB(plugins.get(anzInstall));

			// Decremented before the installer opens, so the onResume that follows its return
			// moves on to the next APK.
			anzInstall--;
            if (Build.VERSION.SDK_INT < 24) {
                Log.d(TAG, TAG + " old install code (< android N): just setDataAndType for  package-archive");
                Uri pack = Uri.parse(PackageName);
                Intent inst = new Intent(Intent.ACTION_VIEW, pack);
                inst.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/w4n/" + ApkName)), "application/vnd.android.package-archive");
                startActivity(inst);
            } else {
                Log.d(TAG, TAG + " android N code fileprovider is needed to share downloaded file in OPEN directory with system installer.");


                String apkPath = Environment.getExternalStorageDirectory() + "/w4n/" + ApkName;
                File file = new File(Environment.getExternalStorageDirectory() + "/w4n/" + ApkName);
                if (!file.exists()) {
                    Log.d(TAG, TAG + " file does not exist: " + apkPath);
                }
                // The authority string must match a FileProvider declared in the manifest, or
                // getUriForFile throws.
                Uri apkURI = FileProvider.getUriForFile(getBaseContext(), "com.dalvolio.oner.lifa.fileprovider", file);
                Intent inst = new Intent(Intent.ACTION_VIEW, apkURI);
                inst.setDataAndType(apkURI, "application/vnd.android.package-archive");
                inst.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(inst);
            }
        }

	} 

	/**
	 * Downloads one APK from DOWN_PATH into PATH, reporting progress to the dialog; success
	 * advances the plugin walk.
	 */
	public class downloadData extends AsyncTask<String, String, String> { 
		FTPClient 		ftpClient; 
		boolean 		dataDownResp = false; 
		FileOutputStream fos = null;                 
		String 			sUserName = ""; 
		String 			sPassword = ""; 
		/**
		 * Remote file size taken from the directory listing; it is the divisor for the progress
		 * percentage.
		 */
		float               size = 0; 	

		@Override 
		public void onPreExecute() { 

			try { 
				ftpClient = new FTPClient(); 				
			} catch (java.lang.Exception e) { 
				Log.d(TAG,TAG + " FTP - client nicht erstllt");
				e.printStackTrace(); 
			} 
			// Creates the local folder so the FileOutputStream below can open the file.
			File wrkdir = new File(PATH);

			if( !wrkdir.exists()) { 						
				wrkdir.mkdirs(); 
			} 
		} 

		@Override 
		protected String doInBackground(String... sDestFile) 
		{ 

			try {
				long mem_max = Runtime.getRuntime().maxMemory();
				long mem_frei = Runtime.getRuntime().freeMemory();
				Log.e(TAG,"***  Starting Download. MemMax: " + mem_max + " Mem free: " + mem_frei);
				// Transfer buffer of 16 KiB, or less if less memory is free.
				int buffSize = (int) Math.min(16*1024, Runtime.getRuntime().freeMemory());
				ftpClient.setBufferSize(buffSize);

				ftpClient.connect(InetAddress.getByName(hostName), portNumber); 				
				
				// A failed login returns with dataDownResp false, so onPostExecute does not
				// advance and the watchdog restarts after 20 s without progress.
				if (!ftpClient.login(userName, password)) { 					
					hideProgressDialog();
					return null; 
				}

				ftpClient.enterLocalPassiveMode();
				ftpClient.changeWorkingDirectory(DOWN_PATH); 
				Log.e(TAG,TAG + "DOWN_PATH = " + DOWN_PATH + " hostName = " + hostName);
				ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

				FTPFile[] ftpFiles = ftpClient.listFiles(); 
				for(int i = 0; i < ftpFiles.length; i++) { 						
					// The last listed file whose name contains ApkName supplies the size.
					if (ftpFiles[i].getName().contains(ApkName))
						size = (int) ftpFiles[i].getSize();	
				}
			} catch (SocketException sex){
				// Each of these three handlers reports, waits 10 s, then restarts unless the wait
				// was interrupted, which happens when the task is cancelled with interruption.
				boolean noRestartNeeded=false;
				String message = TAG + " SocketException(No network?)\n";
				for (int z=0;z<sex.getStackTrace().length;z++)
					message+=sex.getStackTrace()[z].toString() + "\n";
				new ErrorHandling(getBaseContext(), message, true);
				try{
					Thread.sleep(10000);
				} catch(InterruptedException ie){
					noRestartNeeded = true;
				}
				if (!noRestartNeeded) restartCurrentDl();
				dataDownResp = false;
				return null;
			} catch (UnknownHostException uex){
				boolean noRestartNeeded=false;
				String message = TAG + " UnknownHostException(No network?)\n";
				for (int z=0;z<uex.getStackTrace().length;z++)
					message+=uex.getStackTrace()[z].toString() + "\n";
				new ErrorHandling(getBaseContext(), message, true);
				try{
					Thread.sleep(10000);
				} catch(InterruptedException ie){
					noRestartNeeded = true;
				}
				if (!noRestartNeeded) restartCurrentDl();
				dataDownResp = false;
				return null;
			} catch (IOException ioex){
				boolean noRestartNeeded = false;
				String message = TAG + " IOException in login/directorylisting\n";
				for (int z=0;z<ioex.getStackTrace().length;z++)
					message+=ioex.getStackTrace()[z].toString() + "\n";
				new ErrorHandling(getBaseContext(), message, true);
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					noRestartNeeded = true;
				}
				if (!noRestartNeeded) restartCurrentDl();
				dataDownResp = false;
				return null;
			}

			try{

				String PATH2 = PATH + ApkName; 		
				
				if (fos != null) {
					fos.close();					
				}

				fos = new FileOutputStream(PATH2);

				// the transfer runs in its own thread while this task polls the file size for the progress bar
				Thread DownloadFileThread = new Thread() { 
					@Override 
					public void run() { 
						try { 
							// retrieveFile returns true only for a completed transfer; this is the
							// only place that sets dataDownResp true and ends the polling loop.
							dataDownResp = ftpClient.retrieveFile(ApkName, fos); 
						} catch (Exception sex) { 
							String message = TAG + " Exception in download thread: "+ sex.getClass().getSimpleName()+"\n";
							for (int z=0;z<sex.getStackTrace().length;z++)
								message+=sex.getStackTrace()[z].toString() + "\n";

							boolean noRestartNeeded=false;
							new ErrorHandling(getBaseContext(), message, true);
							try{
								Thread.sleep(10000);
								// On failure the stream and connection are closed so the restarted
								// task can reopen the file and reconnect.
								fos.close();
								ftpClient.disconnect();
								
							} catch(InterruptedException ie){
								noRestartNeeded = true;
							} catch (IOException e) {								
								e.printStackTrace();
							}

							if (!noRestartNeeded) restartCurrentDl();
							dataDownResp = false;
							return;
						} 
					} 
				}; 
				DownloadFileThread.start(); 
				File downloadFile = new File(PATH + ApkName); 

				long kByteTotal = 0;
				int onPercentPrev = 0;
				int onPercent = 0;
				boolean interrupted = false;


				// Polls every 200 ms until the transfer succeeds or the task is cancelled; a
				// failed transfer keeps it polling until a restart cancels the task.
				while (!dataDownResp && !isCancelled()) { 
					kByteTotal = (long) size;
					// Example: size 2,000,000 bytes and 500,000 bytes on disk give 25 percent.
					onPercent = (int) (downloadFile.length()*100f / kByteTotal);

					// Only increases are reported, so a stalled file produces no updates and the
					// watchdog fires.
					if (onPercentPrev < onPercent){
						updateProgressBar(onPercent);	
						onPercentPrev=onPercent;
					}

					try { 
						Thread.sleep(200); 
					} catch (InterruptedException e) { 
						interrupted = true;
					} 

				} 

				hideProgressDialog();

				try {

					if (fos != null){
						fos.close();
					}
					ftpClient.disconnect();
					// The partial file is deleted when the wait was interrupted or the task was
					// cancelled.
					if (interrupted || isCancelled()) downloadFile.delete();

				} catch (IOException e1) {																												
					String message = TAG + " err 7\n";
					for (int z=0;z<e1.getStackTrace().length;z++)
						message+=e1.getStackTrace()[z].toString() + "\n";

					new ErrorHandling(getBaseContext(), message, true);																	
				} 																
			} catch (IOException e) { 									
				String message = TAG +" err 8\n";
				for (int s1=0;s1<e.getStackTrace().length;s1++)
					message+=e.getStackTrace()[s1].toString() + "\n";

				new ErrorHandling(getBaseContext(), message, true);																
			}
			return null;

		} 

		

		@Override 
		protected void onPostExecute(String result) { 
			super.onPostExecute(result); 
			if (dataDownResp) { 
				if (AppService.DEBUG) {
					Log.d(TAG,TAG + " download ready");
				}
				anzZaehler--;
				next();
			} else { 									
				if (AppService.DEBUG) {
					Log.d(TAG,TAG + " Not downloaded");
				}
			} 

		} 		
	} 
}
