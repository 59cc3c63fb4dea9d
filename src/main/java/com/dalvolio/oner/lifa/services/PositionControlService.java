/*
 * Coordinates a sticky Android service that binds a database service, a GPS service and a
 * connection service, and only starts its position timer once all three are bound. Each connection
 * callback sets a static flag and calls start(), which proceeds only when gps, db and commu are
 * all true; there it registers a battery receiver, looks up the gate plugin id, broadcasts ACTIVE
 * and creates PositionTimer. The bound interfaces, the context and the settings are kept in static
 * fields, so the static helpers (battery save mode, sendToGate, connectivity check) work from
 * other classes. Bound clients can ask through the messenger for the plugin id, destination and
 * device id. Broadcasts for finish, ignition and an alarm are handled by receivers that onDestroy
 * unregisters.
 */
package com.dalvolio.oner.lifa.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvolio.oner.lifa.R;
import com.dalvolio.oner.lifa.plugin.COMMU;
import com.dalvolio.oner.lifa.plugin.DB;
import com.dalvolio.oner.lifa.plugin.GPS;
import com.dalvolio.oner.lifa.plugin.HelperFunctions;
import com.dalvolio.oner.lifa.receiver.BatteryStatusReceiver;
import com.dalvolio.oner.lifa.receiver.IgnitionReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a service (started and bound).
 */
public class PositionControlService extends Service {

	/**
	 * As a constant true, every guarded debug log call below is always executed.
	 */
	public static final boolean DEBUG = true;
	private static final String TAG = "PositionControler ";
	public static boolean single=false;
	/**
	 * Created in onCreate, so it is null until the service has been created; a message with what
	 * == 1 broadcasts RESTART, pauses, then reruns start().
	 */
	public static Handler commuRestart;
	/**
	 * Created in onCreate; a message with what == 1 binds all three services again using the same
	 * ServiceConnection objects, so their onServiceConnected callbacks call start() once more.
	 */
	public static Handler BINDER_RESTART;
	/**
	 * Read from TelephonyManager in onCreate; it stays null if that read throws, and it is
	 * returned to messenger clients as "imei".
	 */
	public static String IMEI;
	/**
	 * Filled by start() from the database lookup of the gate package; it stays 0 until that lookup
	 * succeeds, and it keys the "msg_in" query in the alarm receiver.
	 */
	public static int PlugID;
	/**
	 * Its handler only passes messages to the base class, so the messages sent to it have no
	 * effect beyond being queued.
	 */
	private static Handler NEW_CONNECTION;

	/** broadcast action for ignition status **/
	public static final String IGNITION = "com.dalvolio.oner.lifa.services.ignition";
	/** Reply messenger of the last client message. **/
	private static ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	/**
	 * Message codes read from msg.what in IncomingHandler.
	 */
	public static final int CALL_ID = 1;
	public static final int SEND_MSG = 2;
	/**
	 * Set true by start() once all three services are bound, and set false again in onDestroy.
	 */
	public static boolean active = false;

	public static final int STD_RETRIES = 5;

	public static final int STD_TIMEOUT = 5000;

	public static final int SOS_RETRIES = 2;

	public static final int SOS_TIMEOUT = 3000;

	public static final String RESTART = "com.dalvolio.oner.lifa.RESTARTCOMMU";
	public static final String FINISH = "com.dalvolio.oner.lifa.FINISH";
	public static final String ACTIVE = "com.dalvolio.oner.lifa.ACTIVE";
	public static final int CHAT_CON_ERR_MESSAGE_COOLDOWN = 5 * 60;
	
	/**
	 * Null until the database connects, then read from the "w4n_server_url" setting; used as the
	 * destination in sendToGate and in the CALL_ID reply.
	 */
	public static String GATE_CONNECTION;

	/**
	 * Registered by doConnectionErrorUserNoti and unregistered in onDestroy when it is non-null.
	 */
	private BroadcastReceiver DialogClosedReceiver;
	private BroadcastReceiver m_chatReceiver = null;
	
	/**
	 * The latest start id from onStartCommand; stopSelf(int) with it only stops the service if no
	 * newer start request has arrived.
	 */
	public static int serviceID;

	private static Context cntxt = null; // own kontext to use in other classes,
											// as getBaseContext() etc.does not
											// work in static or unknown classes

	public static PositionTimer PIGateTimer = null;

	public static PendingIntent pingIntent;

	/**
	 * Zero is treated as "level unknown" by doSaveBattery, which then leaves battery save mode
	 * instead of entering it.
	 */
	public static int gateBatLevel = 0;

	/**
	 * Set true at the end of every alarm broadcast handled by alarmReceiver.
	 */
	public static boolean alarmRestart;

	/**
	 * Default threshold; doSaveBattery overwrites it from the "w4n_bat_save_percent" setting on
	 * each call and keeps the previous value if that read fails.
	 */
	public static int batSavingStartPercent = 83;
	/**
	 * The last status passed to doBatStatus.
	 */
	public static int batStatus = 0;
	/**
	 * pendingIntent and alarmManager are filled by RegisterAlarmBroadcast and used by
	 * UnregisterAlarmBroadcast to cancel the alarm.
	 */
	public static PendingIntent pendingIntent;
	public static AlarmManager alarmManager;
	BroadcastReceiver alarmReceiver;

	/**
	 * Only stores the level; the level takes effect the next time doBatStatus runs doSaveBattery.
	 */
	public static void setGateBatLevel(int percent) {
		if (DEBUG)Log.d(TAG, TAG + " new bat level = " + percent);
		gateBatLevel = percent;
	}

	/**
	 * Static and created lazily in start(), so the same receiver object is reused across start()
	 * calls until onDestroy clears it.
	 */
	private static BroadcastReceiver mBatInfoReceiver = null;
	/**
	 * Each interface is non-null only between its onServiceConnected and onServiceDisconnected;
	 * the matching boolean flag is what start() checks.
	 */
	public static GPS gps_service = null;
	public static COMMU commu_service = null;
	public static DB db_service = null;
	public static boolean gps = false, commu = false, db = false;

	/**
	 * Every binding client gets the same messenger, so all requests run through one
	 * IncomingHandler.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		if (DEBUG)Log.d(TAG, TAG + " MSG bound");
		return mMessenger.getBinder();

	}

	/**
	 * The handler is created while the service object is constructed, so it processes messages on
	 * the thread that created the service.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Sets up the receivers and handlers; the whole body is inside one try, so a failure partway
	 * only logs and leaves later steps undone.
	 */
	@Override
	public void onCreate() {
		try {
			super.onCreate();
			
			if (DEBUG)Log.d(TAG, TAG + " start onCreate()");

			// Stored statically so the static helpers (fireActive, checkInternetConnectionTo,
			// start) have a context; onStartCommand refreshes it and onDestroy sets it back to
			// null.
			cntxt = getBaseContext();
			
			// Any exception here, for example from a missing permission, is logged and leaves IMEI
			// unchanged.
			try {
				TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				this.IMEI = tel.getDeviceId();
			} catch (Exception e) {
				Log.e(TAG, TAG + " exception reading device id", e);
			}

			// Lets the Finish receiver stop the service when a FINISH broadcast arrives.
			fini = new IntentFilter();
			fini.addAction(FINISH);
			registerReceiver(Finish, fini);

			
			
			
			commuRestart = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (msg.what == 1) {
						Intent i = new Intent();
						i.setAction(RESTART);
						getBaseContext().sendBroadcast(i);
						// Blocks the handler's thread for half a second between the RESTART
						// broadcast and the call to start().
						try {Thread.sleep(500);} catch (InterruptedException e) {e.printStackTrace();}
						start();
						NEW_CONNECTION.sendEmptyMessage(1);
						if (DEBUG)Log.d(TAG, TAG + " commuRestart caled");
					}
				}
			};
			
			BINDER_RESTART = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (msg.what == 1) {
						Log.e(TAG, TAG + "BINDER_RESTART! POSSIBLE SERVICE LEAK?");
						Intent servdb = new Intent("com.dalvolio.osk.DB");
						servdb.setClassName("com.dalvolio.oner.lifa", "com.dalvolio.oner.lifa.db.DBShare");
						Intent servcomm = new Intent("com.dalvolio.osk.COMMU");
						servcomm.setClassName("com.dalvolio.oner.lifa", "com.dalvolio.oner.lifa.services.ConnectionService");
				    	Intent serv = new Intent("com.dalvolio.osk.GPS");
						serv.setClassName("com.dalvolio.oner.lifa", "com.dalvolio.oner.lifa.services.GpsService");

				    	try {
				    		bindService(servcomm, svcCOMMU, Context.BIND_AUTO_CREATE);
				    		bindService(servdb, svcDB, Context.BIND_AUTO_CREATE);
							bindService(serv, svcGPS, Context.BIND_AUTO_CREATE);
						} catch (Exception e) {
							Log.e(TAG, TAG + " exception in BINDER_RESTART handler.");
						}
						if (DEBUG)Log.d(TAG, TAG + " BINDER_RESTART caled and finished");
					}
				}
			};
		
			NEW_CONNECTION = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
				}
			};
		
			// Posted once at creation; the handler ignores its content.
			NEW_CONNECTION.sendEmptyMessage(1);
			
			RegisterAlarmBroadcast();

		} catch (Exception e) {
			Log.e(TAG, TAG + " exception onCreate", e);
		}
		if (DEBUG)Log.d(TAG, TAG + " onCreate finished: " + toString());
	} // end onCreate()

	/**
	 * Binds all three services on every start request; callbacks may arrive in any order, so
	 * start() waits on the three flags, not on the order of binding. START_STICKY asks the system
	 * to recreate the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		if(DEBUG)Log.d(TAG, TAG + "onStartCommand");
		Intent servdb = new Intent("com.dalvolio.osk.DB");
		servdb.setClassName("com.dalvolio.oner.lifa", "com.dalvolio.oner.lifa.db.DBShare");
		Intent servcommu = new Intent("com.dalvolio.osk.COMMU");
		servcommu.setClassName("com.dalvolio.oner.lifa", "com.dalvolio.oner.lifa.services.ConnectionService");
		Intent serv = new Intent("com.dalvolio.osk.GPS");
		serv.setClassName("com.dalvolio.oner.lifa", "com.dalvolio.oner.lifa.services.GpsService");

		try {
			bindService(servdb, svcDB, Context.BIND_AUTO_CREATE);
			bindService(serv, svcGPS, Context.BIND_AUTO_CREATE);
			bindService(servcommu, svcCOMMU, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			Log.e(TAG, TAG + " exception on binding services (DB, Gps, Commu)");
		}
		cntxt = getBaseContext();
		this.serviceID = startid;

		return Service.START_STICKY;
	}

	/**
	 * Tears down in order: timer, the three bindings, receivers, alarm, then the static context
	 * and the active flag.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();


		// Resets the process-wide default uncaught exception handler, not just one for this
		// service.
		Thread.setDefaultUncaughtExceptionHandler(null);

		// Destroying and clearing the timer lets the next start() create a new one, because
		// start() only builds a timer when the field is null.
		if (PIGateTimer != null) {
			PIGateTimer.onDestroy("from PositionControlService onDestroy");
			PIGateTimer = null;
		}
		PIGateTimer = null;

		// The connection fields are always initialised, so these branches always run;
		// unbindService throws when the service is not bound, which is caught, and each flag is
		// cleared either way.
		if (svcDB != null) {
			try {
				this.unbindService(svcDB);
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			db = false;
		}

		if (svcGPS != null) {
			try {
				this.unbindService(svcGPS);
			} catch (Exception e) {
				e.printStackTrace();
			}
			gps = false;
		}
		if (svcCOMMU != null) {
			try {
				this.unbindService(svcCOMMU);
			} catch (Exception e) {
				e.printStackTrace();
			}
			commu = false;
		}

		if (DialogClosedReceiver != null)
			this.unregisterReceiver(DialogClosedReceiver);
		
		
		// Cancels the alarm and removes its receiver before the static context is cleared.
		UnregisterAlarmBroadcast();
	    try
	    {
	    	this.unregisterReceiver(Finish);
	    	Finish = null;
	    }
	    catch(Exception x)
	    {
	    }
	    try
	    {
	    	this.unregisterReceiver(Ignition);
	    	Ignition = null;
	    }
	    catch(Exception x)
	    {
	    }
		
		  // unregisterReceiver throws if the battery receiver was never registered, as on a first
		  // start; the catch only logs that case.
		  try
		  {
		      if (mBatInfoReceiver != null) {
				unregisterReceiver(mBatInfoReceiver);
			}
		  	mBatInfoReceiver = null;
		  }
		  catch(Exception x)
		  {
			  if (DEBUG) Log.d(TAG, TAG + "mBat scho widder null nur beim Erststart oder Update ziehen");
		  }
		  
		  // After this, the static helpers that use cntxt need a newly created service before they
		  // can run.
		  cntxt = null;

		PositionControlService.active = false;
		if (DEBUG) Log.d(TAG, TAG + " onDestroy finished: " + toString());
	} // end onDestroy();

	BroadcastReceiver pingReceiver;

	/**
	 * Of these, fini and igni hold the filters for the Finish and Ignition receivers.
	 */
	private IntentFilter fini, lur, igni, settings, msgsend, sos, odometer;
	/** Receiving a done/fini from other finish services! **/
	private BroadcastReceiver Finish = new BroadcastReceiver() {
		// permanentService starts false, so when the database is not bound the service always
		// stops; otherwise the "w4n_permanent_services" setting (default true) keeps it running
		// unless the intent has update=true. Example: setting true and no extra → keeps running;
		// setting true and update=true → stopSelf.
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean permanentService = false;
			if (db_service != null) {
				try {
					permanentService = db_service.getBoolSetting("w4n_permanent_services", true);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			Log.d(TAG, TAG + " permaService (Alarm): " + permanentService + " update: " + intent.getBooleanExtra("update", false));
			if (!permanentService || intent.getBooleanExtra("update", false)) {
				stopSelf(serviceID);
			}

		}
	};

	/**
	 * Created in svcDB's onServiceConnected because IgnitionReceiver needs the database interface.
	 */
	private BroadcastReceiver Ignition = null;

	/**
	 * On disconnect the interface is dropped and the binding released, so GPS comes back only
	 * through a later bindService from onStartCommand or BINDER_RESTART.
	 */
	private ServiceConnection svcGPS = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			gps_service = GPS.Stub.asInterface(service);
			if (DEBUG)Log.d(TAG, TAG + " GPS onServiceConnect");
			gps = true;
			start();
		}

		public void onServiceDisconnected(ComponentName arg0) {
			gps_service = null;
			unbindService(svcGPS);
			gps = false;
		}
	};

	/**
	 * Same pattern as svcGPS: connect sets the flag and tries start(), disconnect clears and
	 * unbinds.
	 */
	private ServiceConnection svcCOMMU = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			commu_service = COMMU.Stub.asInterface(service);
			if (DEBUG)Log.d(TAG, TAG + " COMMU onServiceConnect");
			commu = true;
			start();
		}

		public void onServiceDisconnected(ComponentName arg0) {
			if (DEBUG)Log.d(TAG, TAG + " COMMU onServiceDisconnected");
			commu_service = null;
			unbindService(svcCOMMU);
			commu = false;
		}
	};

	/**
	 * On each database connection the previous IgnitionReceiver is released and unregistered
	 * before a new one is built with the new interface, so reconnects never leave two ignition
	 * receivers registered.
	 */
	private ServiceConnection svcDB = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			db_service = DB.Stub.asInterface(service);
			if (DEBUG)Log.d(TAG, TAG + " DB onServiceConnect");

			if (Ignition != null) {
				((IgnitionReceiver) Ignition).destroyRefs();
				try {
					unregisterReceiver(Ignition);
				} catch (Exception x) {
				}
				Ignition = null;
			}
			Ignition = new IgnitionReceiver(db_service);
			igni = new IntentFilter();
			igni.addAction(IGNITION);
			registerReceiver(Ignition, igni);

			// Exceptions from the settings read or the package listing are logged here, and the db
			// flag and start() below still run.
			try {
				// gate connection setting
				GATE_CONNECTION = db_service.getStringSetting("w4n_server_url", "gate.example:30175");
				Log.e(TAG, TAG + " GATE_CONNECTION = " + GATE_CONNECTION);

				List<String> packs = null;
				try {
					packs = db_service.selectAllPackageNames();
				} catch (Exception m) {
				}
				for (int i = 0; i < packs.size(); i++) {
					Log.d(TAG, TAG + " all pack = " + packs.get(i));
				}
			} catch (Exception e) {
				Log.d(TAG, TAG + " FUCKING EX");
				e.printStackTrace();
			}

			db = true;
			start();
		}

		public void onServiceDisconnected(ComponentName arg0) {
			db_service = null;
			unbindService(svcDB);
			db = false;
		}
	};

	/**
	 * Static so it holds no reference to the service; it reads only static fields.
	 */
	static class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, TAG + " MSG angekommen.what=" + msg.what);

			// Only the reply messenger of the most recent message is kept, so a CALL_ID reply
			// always goes to the sender of that message.
			if (mClients == null) {
				mClients = new ArrayList<Messenger>();
			}
			mClients.clear();
			mClients.add(msg.replyTo);

			switch (msg.what) {
			case CALL_ID:
				try {
					Bundle mBundle = new Bundle();
					mBundle.putInt("Plug", PlugID);
					mBundle.putString("destination", GATE_CONNECTION);
					mBundle.putString("imei", IMEI);

					// Replies with what = 1 and a bundle of plugin id, destination and device id;
					// if the sender gave no replyTo, the stored entry is null and nothing is sent.
					Message readyMsg = Message.obtain(null, 1, 0, 0);
					readyMsg.setData(mBundle);

					if (mClients != null && mClients.size() > 0 && mClients.get(0) != null) {
						mClients.get(0).send(readyMsg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			// Accepted but only logged; nothing is sent.
			case SEND_MSG:
					Log.d(TAG, TAG + " handler: SEND_MSG is no longer supported use HelpingMethods.");
				break;
			default:
				super.handleMessage(msg);
			}

		}
	}


	/**
	 * Called from each connection callback and from commuRestart, so once all three flags are true
	 * it may run several times; each run re-registers the battery receiver, re-reads PlugID and
	 * re-broadcasts ACTIVE, while the timer is built only once while it is non-null.
	 */
	public void start() 
	{
		if (DEBUG)Log.d(TAG, TAG + "receiver start() gps: " + gps + " db: " + db + " commu: " + commu);
		if (gps == true && db == true && commu == true) 
		{
			if (DEBUG)Log.d(TAG, TAG + "receiver start() drin");
			{
				
				try 
				{
					if (mBatInfoReceiver==null){
						mBatInfoReceiver  = new BatteryStatusReceiver();
					}
					// Any exception from this registration is caught and ignored.
					cntxt.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

				}
				catch(Exception ex)
				{
					//do nothing (battery broadcast receiver already attached)
				}
				
				try {
					// On failure PlugID keeps its earlier value, 0 on a first run.
					PlugID = db_service.selectPackageID("com.dalvolio.oner.lifa.commu.gate.Gate");
				} catch (Exception ex) {
					Log.e(TAG, TAG + " Exception on start()", ex);
				}

				
				try {
					active = true;
					fireActive();
				} catch (Exception e) {}
			}

			 // The timer gets the static context and the database and GPS interfaces bound at this
			 // moment.
			 if (PIGateTimer == null) {
				 PIGateTimer = new PositionTimer(cntxt, db_service, gps_service);
			 }
			
		}
	} // end start

public void getBatPercentOnce() {
 }

	/**
	 * Battery save mode is switched on and off by the battery percentage
	 * compared with the configured threshold.
	 */
	private static void doSaveBattery() {

		// Compares the current level with the threshold to enter or leave save mode; it needs
		// db_service and PIGateTimer, and failures in either step are caught and logged.
		try {
			batSavingStartPercent = db_service.getIntSetting("w4n_bat_save_percent", 83);
		} catch (Exception e) {
			Log.e(TAG, TAG + " error loading w4n_bat_save_percent from db: ", e);
		}

		if (DEBUG)Log.d(TAG, TAG + " Battery not charging. Percent=" + gateBatLevel);
		// Example: level 60 with threshold 83 enters save mode; level 90 or level 0 (unknown) goes
		// to doFullBattery.
		if (gateBatLevel!=0 && gateBatLevel < batSavingStartPercent) {
			try {
				// If the timer does not exist yet this throws before the setting is written, and
				// the catch only logs it.
				PIGateTimer.startBatteryDischarge(TAG + " doSaveBattery (entering low battery mode)");
				db_service.setBoolSetting("w4n_bat_save_active", true);
				if (DEBUG)Log.d(TAG, TAG + " ** Battery save mode active **");
			} catch (Exception e) {
				Log.e(TAG, TAG + " error setting battery save mode or saving  w4n_bat_save_active to db: ", e);
			}
		} else {
			doFullBattery();
		}
	}



	/** does leave battery save mode - called when there is a change in battery charge **/
	private static void doFullBattery(){
		// Stops the timer's discharge mode and records "w4n_bat_save_active" as false; a failure
		// in the first step skips the second.
		try {
			PIGateTimer.stopBatteryDischarge(TAG + " doFullBattery");
			db_service.setBoolSetting("w4n_bat_save_active", false);
			if (DEBUG)Log.d(TAG, TAG + " ** Battery save mode OFF **");
		} catch (Exception e) {
			Log.e(TAG, TAG + " doFullBattery: error leaving battery save mode or saving w4n_bat_save_active to db: ", e);
		}
	}

	/**
	 * Maps a BatteryManager status: charging and full leave save mode; discharging, not charging
	 * and unrecognised values go through doSaveBattery's level check; unknown changes nothing. The
	 * default label placed first does not change which case matches.
	 */
	public static void doBatStatus(int status){
	
		  batStatus = status;
		  String extra = "";
		  switch (status) {
		  	default:
		  		extra = "UNDEFINED";
		  		if (DEBUG)Log.d(TAG, TAG + " doBatStatus = odd status? default..");
		  		doSaveBattery();
		  		break;
		  
		  	case BatteryManager.BATTERY_STATUS_CHARGING:  //2
		  		extra = "BATTERY_STATUS_CHARGING";
		  		if (DEBUG)Log.d(TAG, TAG + " doBatStatus = BATTERY_STATUS_CHARGING");
		  			doFullBattery();
		  			break;
		  	case BatteryManager.BATTERY_STATUS_DISCHARGING: //3
		  		extra = "BATTERY_STATUS_DISCHARGING";		  		
		  		if (DEBUG)Log.d(TAG, TAG + " doBatStatus = BATTERY_STATUS_DISCHARGING");
		  		doSaveBattery();
		  		break;
		  		
		  	case BatteryManager.BATTERY_STATUS_FULL: //5
		  		if (DEBUG)Log.d(TAG, TAG + " doBatStatus = BATTERY_STATUS_FULL");
		  		extra = "BATTERY_STATUS_FULL";
		  			//restore default values
		          doFullBattery();
		  		break;
		  		
		  	case BatteryManager.BATTERY_STATUS_NOT_CHARGING: //4
		  		if (DEBUG)Log.d(TAG, TAG + " doBatStatus = BATTERY_STATUS_NOT_CHARGING");
		  		extra = "BATTERY_STATUS_NOT_CHARGING";
		  		doSaveBattery();
		  		break;
		  		
		  	case BatteryManager.BATTERY_STATUS_UNKNOWN: //1
		  		if (DEBUG)Log.d(TAG, TAG + " doBatStatus = BATTERY_STATUS_UNKNOWN");
		  		Log.w(TAG, TAG + " battery status unkown! This should only come for a short while..");
		  		extra = "BATTERY_STATUS_UNKNOWN";
		  		break;
		  	}
		  // extra only labels the status for this log line.
		  if (DEBUG)Log.d(TAG, TAG + "Status:" + status + "=" + extra);
	}
	

	/**
	 * Needs cntxt, so it only works while the service exists; start() calls it inside a try that
	 * swallows failures.
	 */
	private static void fireActive() {
		Intent intent = new Intent();
		intent.setAction(ACTIVE);
		cntxt.sendBroadcast(intent);
		if (DEBUG)Log.d(TAG, TAG + " activ fired");
	}

	/**
	 * Both calls share one try, so an exception from cancel skips the unregister and nothing is
	 * logged.
	 */
	private void UnregisterAlarmBroadcast()
	{
		try
		{
			alarmManager.cancel(pendingIntent);
			getBaseContext().unregisterReceiver(alarmReceiver);
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Builds the alarm receiver, registers it for "com.dalvolio.service.alarm", and creates the
	 * matching broadcast PendingIntent (request code 0) and the AlarmManager; this method sets no
	 * alarm time.
	 */
	private void RegisterAlarmBroadcast()
	{
		Log.i(TAG, TAG + "Register Alarm Receiver");
		alarmReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (DEBUG)Log.d(TAG, TAG + "Alarm runns off");
				// updateTimed runs first; a remote failure is only printed and the message scan
				// still runs.
				try {
					db_service.updateTimed();
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				List<String> msgs = null;
				try
				{
					// A remote failure yields an empty list, so the loop is skipped and an empty
					// reminder is passed on.
					msgs = db_service.selectAll("msg_in", PlugID);
				} catch (RemoteException e)
				{
					e.printStackTrace();
					msgs = new ArrayList<String>();
				}
				int anz = 0;

				String k = "";
				for (String value : msgs)
				{
					// anz limits this to the first entry ending in "no". Example: "a::[hello]x no"
					// splits to "[hello]x no", and cutting before "]" gives "[hello";
					// "a::warning=fire;x no" gives "warning=fire".
					if (value.endsWith("no") && anz == 0)
					{
						try
						{ // to avoid errors in chat
							// anz is raised before parsing, so if this entry throws (for example,
							// no "::") the later entries are still skipped.
							anz++;
							k = value.split("::")[1];
							if (k.startsWith("["))
								k = k.substring(0, k.indexOf("]"));
								
							if (k.startsWith("warning="))
								k = k.substring(0, k.indexOf(";"));
								
							Intent i = new Intent();
							i.setAction("com.dalvolio.oner.lifa.gate.chatmsg");
							i.putExtra("chat_msg", k);
							i.putExtra("reminder", true);
							sendBroadcast(i);
						} catch (Exception eror)
						{

						}
					}
				}
				// Launched on every alarm, with an empty "chat_reminder" when no matching message
				// was found; FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service.
				Intent i = new Intent();
				i.setAction("android.intent.action.MAIN");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setComponent(new ComponentName("com.dalvolio.oner.lifa",
						"com.dalvolio.oner.lifa.LiFa"));
				i.putExtra("chat_reminder", k);

				try
				{
					startActivity(i);
				} catch (Exception ex)
				{
				}
				alarmRestart = true;
			}
		};
		try
		{
			registerReceiver(alarmReceiver, new IntentFilter(
					"com.dalvolio.service.alarm"));

			pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(
					"com.dalvolio.service.alarm"), 0);

			alarmManager = (AlarmManager) (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		} catch (Exception e)
		{

		}
	}

	/**
	 * Returns true only when an active network exists and reports both available and connected; it
	 * requires cntxt to be set.
	 */
	public static boolean checkInternetConnectionTo() {
		
		ConnectivityManager connectivityManager = (ConnectivityManager) cntxt.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable()
				&& connectivityManager.getActiveNetworkInfo().isConnected()) {

			return true;
		} else {
			Log.e(TAG, "ConnectivityMana^^ger : No Connection!");
			return false;
		}
	}

	private static void insertPingIfNotExists() {
	}

	public static void sendToGate(String message) {
		
		// Empty or null input is only logged; execution still continues to the formatting and
		// insert.
		if (message == null || message.length() == 0) {
			Log.e(TAG, TAG + " sendToGate: empty/null String to send is ignored!");
		}

		// The formatted command is queued in the database with GATE_CONNECTION as target; any
		// Throwable, including an unbound database, is caught and logged.
		message = HelperFunctions.finishGateCmd(message);
		try {
    		db_service.insertToSend(message, 0, 3, 0, 0, GATE_CONNECTION);
    	} catch (Throwable th) {
    		Log.e(TAG, TAG + " error inserting position to db to be send: ");
    	}
	}

	/**
	 * Shows the "message not received" dialog only while "alert_chat_con_err" is true, records
	 * when it was shown, and registers a receiver that clears the flag when the dialog reports
	 * back, so the dialog does not reappear until the flag is set again.
	 */
	private void doConnectionErrorUserNoti() {
		boolean okb = false;
		
		try {
			okb = db_service.getBoolSetting("alert_chat_con_err", false);
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		
		// If the setting read fails, okb stays false and nothing is shown.
		if (!okb) return;
		
		try {
			db_service.setLongSetting("alert_chat_con_err_timestamp", System.currentTimeMillis());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		Intent iiint = new Intent("com.dalvolio.lifa.mainactivity.dialog");
		iiint.putExtra("broadcast_id", "gate_chat_unreceived")
		.putExtra("title", getResources().getString(R.string.dialog_message_not_received_title))
		.putExtra("message", getResources().getString(R.string.dialog_message_not_received_text))
		.putExtra("pos_btn", "OK");
		
		try {
			sendBroadcast(iiint);
			if (DEBUG)Log.d(TAG, TAG + " broadcast to open chat-no-con-dialog is send!");
		} catch (Exception e) {
			Log.e(TAG, TAG + " exception on broadcast to open chat-no-con-dialog!");
			
		}
		
		IntentFilter nbcf = new IntentFilter();
		nbcf.addAction("com.dalvolio.lifa.dialogfeedback.gate_chat_unreceived");

		// A new receiver is created on every call and stored in the single field that onDestroy
		// unregisters.
		DialogClosedReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					db_service.setBoolSetting("alert_chat_con_err", false);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
		
		try {
			registerReceiver(DialogClosedReceiver, nbcf);
		} catch (Exception e1) {
		}
	}

}// end service PositionControlService
