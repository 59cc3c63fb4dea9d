/*
 * Start and splash screen that waits for two things before doing its startup work: a binding to
 * the DB service and ResourceManager being ready. onResume either reuses a live static dhelp or
 * binds to DBShare. Whichever of the bind callback, onResManagerReady or onResume sees both ready
 * calls initReady, which runs once per start. initReady starts AppService unless minimal mode is
 * on, seeds settings when AppService is inactive, reads the licence status and GPS state, and
 * passes an outcome code to handle(). handle() opens the login screen, MainActivity, location
 * settings, an old-licence dialog or an expiry warning. onStop unbinds and clears dhelp, so the
 * next onResume binds again.
 */
package com.dalvolio.oner.lifa;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Debug;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalvolio.oner.lifa.db.FillSettingsInfo;
import com.dalvolio.oner.lifa.dialogs.OldLicenseDialog;
import com.dalvolio.oner.lifa.helper.MovePrefsToDB;
import com.dalvolio.oner.lifa.plugin.DB;
import com.dalvolio.oner.lifa.plugin.ThemedActivity;
import com.dalvolio.oner.lifa.helper.ResourceManager;
import com.dalvolio.oner.lifa.services.AppService;
import com.dalvolio.oner.lifa.services.LicenceService;

import java.text.DecimalFormat;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class LiFa extends ThemedActivity {
	 private static String TAG = "LiFa ";
	 Thread App = null;
	 /**
	  * Days left on the licence. Set when LicenceStatus is at most 7 and is not 0, -1 or -2, and
	  * shown in the text of showEndsSoon.
	  */
	 private int days = 0;
	 int servicesActive = 0;
	/**
	 * Target from the "goto" extra. The value "Login" makes STOPSPLASH open LogIn; any other
	 * non-empty value is forwarded to MainActivity.
	 */
	private String goTo = "";
	/**
	 * Static, so other classes reach the settings interface as LiFa.dhelp. It is null while
	 * unbound, and a value left by an earlier binding lets onResume skip binding.
	 */
	public static DB dhelp;
	 /**
	  * Set true on connect, or in onResume when dhelp is already live. onStop clears it, and
	  * onResManagerReady checks it.
	  */
	 public boolean isDBinit = false;
	 public boolean initReadyCalled = false;

	/**
	 * Read from w4n_minimal_app when the service connects. When true, AppService is neither
	 * started nor has its timer started. Being static, it keeps its last value if that read
	 * throws.
	 */
	private static boolean isMinimal;

	/**
	 * Looked up in initReady. The NOGPS case looks it up again if it is still null, and finishes
	 * the activity if the lookup fails.
	 */
	private ImageView splashscreen = null;

	/**
	 * initReady needs both the DB binding and ResourceManager. Whichever of this callback and
	 * onResManagerReady comes second starts it; the first one only logs and waits. Both may see
	 * the other ready, so initReadyCalled lets it run once until onStop.
	 */
	private ServiceConnection svcDB = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.e(TAG, TAG + " PACK: " + name.getPackageName() + " CLASS:" + name.getClassName());
			m_DbBinder = binder;
			dhelp = DB.Stub.asInterface(binder);
			isDBinit = true;
			try {
				isMinimal = dhelp.getBoolSetting("w4n_minimal_app", false);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (ResourceManager.getIsInitialized()) {
				Log.d(TAG, TAG + " db onServiceConnected: resourcemanager is also ready, continue..");
				initReady();
			} else {
				Log.d(TAG, TAG + " db onServiceConnected: resourcemanager not ready, wait..");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			dhelp = null;
			// Clearing dhelp first means the next onResume binds again, and onStop/onDestroy will
			// not unbind a second time.
			unbindService(svcDB);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);			

		logHeap();

		Intent si = this.getIntent();
		
		if (si != null && si.hasExtra("goto"))
			goTo = si.getStringExtra("goto");

		// An "errorrestart" extra only shows a toast; startup otherwise continues as normal.
		if (si != null && si.hasExtra("errorrestart"))
			Toast.makeText(this, getResources().getString(R.string.app_restart_on_error), Toast.LENGTH_LONG).show();
		
		Bundle extras = null;
		if (si != null)
			extras = si.getExtras();
		
		if (extras == null)
			Log.w(TAG, TAG + " no extras found in start intent.");
		else{
			// log the type of every extra the start intent carries
			Set<String> eKeys = extras.keySet();
			for (String ekey: eKeys){
				Class extClass = extras.get(ekey) == null ? null : extras.get(ekey).getClass();
				Log.d(TAG,TAG + " extra '" +ekey+"'found: " + extClass);
			}
		}
		Log.d(TAG, TAG + " onCreate: setContentView");
		setContentView(inflateLayout(getPackageName(),R.layout.start_lifa, null, false));
   
		Log.d(TAG, TAG + " onCreate finished: " + this.toString());
	}

	/**
	 * Logs native heap and Java runtime memory in megabytes (1048576 bytes) with two decimals. The
	 * runtime figures are divided as longs before conversion, so 3.7 MB prints as 3.00.
	 */
	public static void logHeap() {

		Double allocated = new Double(Debug.getNativeHeapAllocatedSize())/new Double((1048576));
		Double available = new Double(Debug.getNativeHeapSize())/1048576.0;
		Double free = new Double(Debug.getNativeHeapFreeSize())/1048576.0;

		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		Log.d(TAG,"===================HEAP====================");
		Log.d(TAG,"HEAP native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
		Log.d(TAG,"NOHEAP Memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory()/1048576)) + "MB of "+ df.format(new Double(Runtime.getRuntime().maxMemory()/1048576))+"MB (" + df.format(new Double(Runtime.getRuntime().freeMemory()/1048576)) + "MB free)");
	}
	
	@Override
	public void onNewIntent(Intent intentMino){
		if (intentMino != null && intentMino.hasExtra("goto"))
			goTo = intentMino.getStringExtra("goto");
	}
	 
	@Override
	public void onResManagerReady() {
		if(isDBinit){
			Log.w(TAG, TAG+ " onResManagerReady db is also ready, continue.");
			initReady();
		}else{
			Log.w(TAG, TAG + " onResManagerReady db not ready, wait for binding..");
		}
	}

	public void onBackClick(View v){
		startActivity(new Intent(LiFa.this, MainActivity.class));
		finish();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(TAG, TAG + "onResume() LiFa");

		// A non-null dhelp means a binding is still live, so the readiness check happens here
		// instead of in onServiceConnected.
		if (dhelp!=null){
			isDBinit = true;
			if(ResourceManager.getIsInitialized()){ 
				Log.d(TAG, TAG + " onResume: db and resourcemanager ready, continue");
				initReady();
			}else{
				Log.d(TAG, TAG + " onResume: db or resourcemanager not ready continue after binding..");
			}
		}else{
			// The explicit class name points the bind at DBShare inside this package. Binding is
			// asynchronous, so initReady may run later from svcDB.
			Intent serviceIntent = new Intent("com.dalvolio.osk.DB");
			serviceIntent.setClassName("com.dalvolio.oner.lifa","com.dalvolio.oner.lifa.db.DBShare");
			try{
				bindService(serviceIntent, svcDB, Context.BIND_AUTO_CREATE);
			}catch(Exception ex){
				Log.e(TAG, TAG + " exception on db bindService intent: "+ex.getMessage());
				ex.getMessage();
			}
		}

	}
	
    private void initReady(){
    	Log.d(TAG, TAG+ " initReady");
		if (initReadyCalled) return;
		initReadyCalled = true;
		try{
			// translateResourceId returns an array, and its first element is taken as the view id.
			// A failed lookup leaves splashscreen null.
			splashscreen = (ImageView) this.findViewById(ResourceManager.getInstance().translateResourceId(this.getPackageName(), R.id.splashscreen)[0]);
		}catch(Exception e){
			Log.w(TAG, TAG + " error getting splashscreen view from layout: " + e.getMessage());
			e.printStackTrace();
		}
		
		if (!isMinimal){
			try {
				Log.d(TAG, TAG+" starting AppService");
				Intent i = new Intent(getBaseContext(), AppService.class);
				startService(i);
			} catch (Exception ex) {
				Log.e(TAG, TAG + " error starting AppService: " + ex.getMessage());
				ex.printStackTrace();
			}
		}
			
			// When AppService reports inactive, the settings are filled or overwritten using the
			// installed versionName, and the old preferences are moved into the DB.
			if(!AppService.active)  {
				Log.d(TAG,TAG+ "Appservice.active = false");
				 try {
						PackageManager pm = LiFa.this.getPackageManager();
						PackageInfo pi =  pm.getPackageInfo(LiFa.this.getPackageName(), 0);
						FillSettingsInfo fsi = new  FillSettingsInfo();
						fsi.fillOrOverwrite(LiFa.dhelp,pi.versionName);

					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				
				MovePrefsToDB.move(this, LiFa.dhelp);
			}
 	   
		LicenceService ls = new LicenceService(getBaseContext(), LiFa.dhelp);

		Log.d(TAG, TAG+"ls.LicenceStatus: "+ls.LicenceStatus);

		// gpsExpected defaults to true. It becomes false only when w4n_position_intervall_sec is
		// stored as 0; the default used when the setting is absent is 58.
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
	  	boolean GPSisONLIFA = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); 
	  	boolean gpsExpected = true;
	  	try {
	 		gpsExpected = dhelp.getIntSetting("w4n_position_intervall_sec", 58) != 0;
	  	} catch (RemoteException e) {
		  	e.printStackTrace();
	  	}

  		// Status 0 leads to first-start login. -1 shows the GPS prompt, or STOPSPLASH after 3 s.
  		// -2 shows the old-licence dialog. Any other value up to 7 is the days left: for example,
  		// 5 with GPS on shows "expires 5 days". Values above 7 match no branch, and handle() is
  		// not called.
  		if (ls.LicenceStatus == 0)
	  		this.initialice();
	  	else if (ls.LicenceStatus == -1) {
			if (!GPSisONLIFA && gpsExpected){ /* if gps is NOT activated BUT expected */
				this.handle(LiFa.NOGPS);
			} else {
				Timer   mTimer = new Timer();
				// The TimerTask runs on the Timer's own thread 3000 ms later, keeping the splash
				// visible before STOPSPLASH.
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						LiFa.this.handle(LiFa.STOPSPLASH);
					}
				}, 3000);
			}
 	    }
	  	else if (ls.LicenceStatus == -2) 
	  		this.handle(LiFa.OLDLIZENZ);
	  	else if (ls.LicenceStatus <= 7){ // status is the number of days left
	  		days = ls.LicenceStatus;
	  		if (!GPSisONLIFA && gpsExpected)
	  			this.handle(LiFa.NOGPS);
	  		else
	  			this.handle(LiFa.LIZENZ_ENDS_SOON);

	  	}
	}

	@Override
	protected void onPause(){
		super.onPause();
		Log.d(TAG, TAG + " onPause");
	}

	@Override
	public void onStop(){
	    super.onStop();
	    Log.d(TAG, TAG + " onStop");
		// Reset so that the next onResume, after rebinding, can run initReady again.
		initReadyCalled = false;
		// dhelp is cleared after the unbind so that onResume binds again and onDestroy skips a
		// second unbind. An exception from the unbind is swallowed.
		if (dhelp != null && this.svcDB!=null){
			try{
				this.unbindService(this.svcDB);
			}catch(Exception e){}
			dhelp = null;
			isDBinit = false;
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Unbinds here only if onStop left dhelp set.
		if (dhelp != null && this.svcDB!=null){
			try{
				this.unbindService(this.svcDB);
			}catch(Exception e){}
		}
		Log.d(TAG, TAG + " onDestroy finished: "+this.toString());
	}

	/**
	 * Outcome codes for handle(). STARTLIZENZ is produced only by initialice; the others come from
	 * initReady, the timer or the expiry dialog.
	 */
	private static final int STOPSPLASH=0,STARTLIZENZ=1,NOGPS=2,OLDLIZENZ=3,LIZENZ_ENDS_SOON=4;

	/**
	 * Raw binder from the last connection, returned by getDbBinder. onStop does not clear it.
	 */
	private IBinder m_DbBinder = null;


	@Override
	public IBinder getDbBinder(){
		return m_DbBinder;
	}


	/**
	 * Performs one outcome of the startup checks. Most cases start another screen or dialog, and
	 * the navigation cases finish this activity.
	 */
	private void handle(int what) {

		switch (what){
		case STOPSPLASH:

			try {
				// The returned values are not used. A failure is only logged, and the log tells a
				// null dhelp apart from other errors.
				LiFa.dhelp.getStringSetting("w4n_lizenz_lizenznehmer", "Teststellung");
				LiFa.dhelp.getStringSetting("w4n_lizenz_auth", "Mustermann");
			} catch (Exception ex) {
				if(LiFa.dhelp == null)
					Log.e(TAG, TAG + " handle STOPSPLASH: dhelp is null! Cannot CallSettings!");
				else{
					Log.e(TAG, TAG + " handle STOPSPLASH: Exception ! Cannot CallSettings!");
					ex.printStackTrace();
				}
			}

			if (!isMinimal){
				AppService.startTimer("Lifa handle STOPSPLASH");
			}

				Log.d(TAG, TAG+" starting MainActivity now");
				// "Login" opens LogIn as a first start. Execution then still falls through to the
				// extra checks and the finish() below.
				if (goTo != null && goTo.equals("Login") ){
					Intent intent = new Intent(LiFa.this, LogIn.class);
					intent.putExtra("isfiststart", true);
					LiFa.this.startActivity(intent);
					finish();
				}
				else{
					Intent mainIntent = new Intent(this, MainActivity.class);
					// same bits as FLAG_ACTIVITY_PREVIOUS_IS_TOP | FLAG_ACTIVITY_REORDER_TO_FRONT
					mainIntent.setFlags(android.R.id.background);
					if (goTo!= null && goTo.length() > 0){
						mainIntent.putExtra("goto", goTo);
						Log.d(TAG, TAG+" goto " +goTo);
					}
					this.startActivity(mainIntent);
				}
				// After the next screen starts, at most one broadcast is sent, and the first true
				// boolean extra of the starting intent decides which. "message" sends MSGCLICK;
				// "sos" or "SOSBUTTON" sends SOS; "TEMPFREE" is only logged.
				if (this.getIntent().getExtras()!=null){
					if (this.getIntent().getExtras().getBoolean("message")){
						Intent intentMM = new Intent();
						intentMM.setAction("com.dalvolio.oner.lifa.gate.MSGCLICK");
						this.sendBroadcast(intentMM);
					}else if (this.getIntent().getExtras().getBoolean("sos")){
						Intent intentSOS = new Intent();
						intentSOS.setAction("com.dalvolio.oner.lifa.SOS");
						this.sendBroadcast(intentSOS);
					}
					else if (this.getIntent().getExtras().getBoolean("SOSBUTTON")){
						Intent intentSOS = new Intent();
						intentSOS.setAction("com.dalvolio.oner.lifa.SOS");
						this.sendBroadcast(intentSOS);
						Log.d(TAG, TAG + " KioskSOS = true");
					}else if (this.getIntent().getExtras().getBoolean("TEMPFREE")){
						Log.w(TAG, TAG + " intent extra TEMPFREE detected. Functionality of request disabled, write a chat or call operator..");
					}
				}
				finish();
		    break;
		    
		case STARTLIZENZ:
			Intent intent = new Intent(LiFa.this, LogIn.class);
			intent.putExtra("isfiststart", true);
			this.startActivity(intent);
			finish();
			break;
		case NOGPS:
			{
				  Log.d(TAG, TAG +" before settings for gps1");
				  // Opens the location settings in a new task. If the splash view exists, this
				  // activity stays underneath; otherwise it finishes.
				  if(splashscreen == null)
					  try{
	
						  	splashscreen = (ImageView) this.findViewById(ResourceManager.getInstance().translateResourceId(this.getPackageName(), R.id.splashscreen)[0]);
						  	Log.d(TAG, TAG + " splashscreen set");
						}catch(Exception e){
							Log.w(TAG, TAG + " error getting splashscreen view from layout: " + e.getMessage());
							e.printStackTrace();
						}
					Toast.makeText(getApplicationContext(), getString(this.getPackageName(), R.string.gps_inactive), Toast.LENGTH_LONG).show();
					Log.d(TAG, TAG + " starting settings for gps");
					   Intent lInent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					   lInent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					   startActivity(lInent);
					   if (splashscreen == null){
						   Log.w(TAG, TAG + " fuck this where is the fucking splashscreen?!");
						   finish();
					   }
			}
			break;

		case OLDLIZENZ:
			// The dialog is shown with TAG as its fragment tag; nothing else happens until the
			// dialog acts.
			new OldLicenseDialog().show(getFragmentManager(),TAG);
			break;
			
		case LIZENZ_ENDS_SOON:
			showEndsSoon();
			break;
		}
	}
	
	/**
	 * Marks w4n_first_start as true, then always goes to login. A write error is logged by
	 * exception class name only.
	 */
	private void initialice() {
		try {			
			dhelp.setBoolSetting("w4n_first_start", true);
		} catch (Exception e) {
			Log.e(TAG, TAG +  " initialice: Exception beim schreiben der Werte in die db: "+e.getClass().getSimpleName());
		}
		this.handle(LiFa.STARTLIZENZ);
	}

	/**
	 * Shows the lizenz_expires text, the days count and the lizenz_days text. Only the OK button
	 * continues to STOPSPLASH; dismissing the dialog another way does not.
	 */
	public void showEndsSoon() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setIcon(R.drawable.ic_launcher)
		  .setMessage(getString(R.string.lizenz_expires) +" "+ days +" " +getString(R.string.lizenz_days))
		        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int id) {		    		
		    		handle(LiFa.STOPSPLASH);
		        	}
		      	});
		  builder.show();
	 }
	
}
