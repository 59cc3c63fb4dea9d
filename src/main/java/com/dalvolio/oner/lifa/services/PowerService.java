/*
 * Keeps the device awake and tracks the power, battery, dock and cellular state of the phone.
 * Broadcast receivers and a phone-state listener write their readings into public static fields,
 * persist some of them through dhelp, and send ignition and GPS intents to the rest of the app.
 * onCreate and onStartCommand both run the same null-guarded registrations, so repeated starts do
 * not register anything twice, and onDestroy undoes them. On power loss a timer waits a
 * configurable follow-up time before releasing the wake lock and broadcasting FINISH. cntxt must
 * be set before any static helper runs, because every one of them calls cntxt.get().
 */
package com.dalvolio.oner.lifa.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.dalvolio.oner.lifa.LiFa;
import com.dalvolio.oner.lifa.R;
import com.dalvolio.oner.lifa.helper.Debugger;
import com.dalvolio.oner.lifa.plugin.DB;
import com.dalvolio.oner.lifa.receiver.CangineIgnitionReceiver;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PowerService extends Service {

	/**
	 * Set true at the end of onCreate and onStartCommand and false in onDestroy, so other code can
	 * check whether the service is running.
	 */
	public static boolean active = false;

	static final String TAG = "PowerService ";
	/**
	 * Application context shared with the static helpers (showNotification, sendIgnitionSignal,
	 * activateWakeLock, disableLockScreen), which have no service instance to call through.
	 */
	private static SoftReference<Context> cntxt;

	/**
	 * Latest start id from onStartCommand, so stopSelf(serviceID) stops the service only if no
	 * newer start request has arrived since.
	 */
	static int serviceID = 0;

	UiModeManager uiModeManager = null;

	/**
	 * Battery values copied from the last ACTION_BATTERY_CHANGED broadcast; they are public static
	 * so other classes can read them without a reference to the service.
	 */
	public static int batLevel = 0;
	public static float vol = 0;
	public static float temp = 0;
	public static int batStatus = 0;
	public static int powerPlugged = 0;
	public static long signal_strength_measurement_time=-1;
	/**
	 * Signal bars from 0 (worst) to 4 (best); -1 marks a reading that failed or has not been
	 * resolved yet, and such a value is not written to the settings by the poll loop.
	 */
	public static int signal_level=0;
	public static int data_status=0;
	/**
	 * Starts as SIM_STATE_READY until the stored setting or the first poll replaces it; the signal
	 * listener uses it to force the level to 0 while the SIM is not ready.
	 */
	public static int sim_status=TelephonyManager.SIM_STATE_READY;
	public static boolean igni_cangine;

	private static int m_currentChargingState = BatteryManager.BATTERY_STATUS_NOT_CHARGING;
	private static PowerManager pm;

	/**
	 * Pending follow-up timer. While it is non-null, shutDownAfterWait returns early; only a
	 * power-connected broadcast cancels it and clears it.
	 */
	Timer finisch = null;
	/**
	 * True from the moment a bind is requested until onServiceConnected runs, so getDb does not
	 * issue a second bind while the first is still pending.
	 */
	boolean dbInitOngoing = false;
	static Timer closeTimer;
	/**
	 * Set on power disconnect and cleared on power connect; shutDownAfterWait schedules its timer
	 * only while this is true.
	 */
	private boolean stopdown;
	/**
	 * Connection kept so onDestroy can unbind exactly the connection that getDb bound.
	 */
	ServiceConnection mainDbSvc = null;

	/**
	 * Cached value of w4n_keep_screen_on; it stays null until dhelp could be read, so later calls
	 * try the read again.
	 */
	private static Boolean isScreenStayOn=null;
	/**
	 * Public flag set outside this class; the poll thread consumes it once the SIM leaves the PIN,
	 * PUK and unknown states.
	 */
	public static boolean restartLifaAfterSimPin = false;

	/**
	 * Filled asynchronously by getDb's connection callback and set back to null on disconnect, so
	 * every caller has to expect null.
	 */
	public static DB dhelp;

	private BroadcastReceiver finishReceiver = null;
	private BroadcastReceiver ignitionReceiver = null;

	public static final String FINISH = "com.dalvolio.oner.lifa.FINISH";
	public static final String IGNITION = "com.dalvolio.oner.lifa.cangine.ignition";

	/**
	 * Binds asynchronously, so the first call nearly always returns null and later calls return
	 * the connected value. The bind target is given by explicit package and class name.
	 */
	public DB getDb() {
		// Issues a bind only when nothing is connected and no bind is pending; otherwise it just
		// returns the current value.
		if (dhelp == null && !dbInitOngoing) {
			dbInitOngoing = true;
			Intent intent = new Intent("com.dalvolio.osk.DB");
			intent.setClassName("com.dalvolio.oner.lifa", "com.dalvolio.oner.lifa.db.DBShare");
			try {
				ServiceConnection svc = mainDbSvc = new ServiceConnection() {
					@Override
					public void onServiceDisconnected(ComponentName name) {
						dhelp = null;
					}
					@Override
					public void onServiceConnected(ComponentName name,
							IBinder service) {
						// Runs on connect: stores the connection result, clears the pending flag
						// and then loads the follow-up delay.
						dhelp = DB.Stub.asInterface(service);
						Log.w(TAG, " lifa main DB is bound.");
						dbInitOngoing = false;
						try {
							// The setting is in seconds and is stored as milliseconds, e.g. 45
							// gives 45000; on a failed read the default 30 gives 30000.
							nachlauf = dhelp.getIntSetting("w4n_follow_up_sec", 30) * 1000;
						} catch (Throwable e) {
							e.printStackTrace();
							nachlauf = (30) * 1000;
						}
					}
				};
				// BIND_AUTO_CREATE starts the target service if it is not running yet; the result
				// arrives later in onServiceConnected.
				bindService(intent, svc, Context.BIND_AUTO_CREATE);
				Log.w(TAG, " dhelp is null. Calling intent to start DbService");
			} catch (Exception e) {
				Log.e(TAG, " exception on intent to bind DbService.");
				e.printStackTrace();
				try {
					bindService(intent, mainDbSvc, Context.BIND_AUTO_CREATE);
				} catch(Exception e2) {
					dbInitOngoing = false;
					Log.e(TAG, " dDataBase is null. Exception2 (2nd try) on intent to bind DeliveryDbService.");
				}
			}
		}
		return dhelp;
	}

	/**
	 * Registers the FINISH listener once. Depending on a setting and on the "update" extra, it
	 * either stops this service or starts the follow-up timer.
	 */
	public void registerFinishReceiver() {
		if (finishReceiver == null) {
			// This receiver is created and registered here for the FINISH broadcast.
			finishReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent i) {

					String ret = "AppService.dhelp ist null!";
					boolean autoRun=false;
					// This reads the settings through AppService.dhelp, not through this class's
					// dhelp; if that is null, autoRun stays false and the service stops.
					if(AppService.dhelp != null) {
						try {
							autoRun = AppService.dhelp.getBoolSetting("w4n_permanent_services", false);
							ret = autoRun ? "true" : "false";
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					Log.d(TAG, " finish comes alarm: " + ret + " update: " + i.getBooleanExtra("update", false));
					// Permanent services and no update extra lead to shutDownAfterWait. Traced
					// with the timer's own FINISH (no extra when permanent), that call returns
					// early because finisch is still set, so the service keeps running.
					if (autoRun && !i.getBooleanExtra("update", false)) {
						shutDownAfterWait("FINISH ");
					} else {
						stopSelf(serviceID);
					}
				}
			};
			registerReceiver(finishReceiver, new IntentFilter(FINISH));
		}
	}

	/**
	 * Registers the ignition receiver only once for the IGNITION action, guarded by the null
	 * check.
	 */
	public void registerIgnitionReceiver() {

		if (ignitionReceiver == null) {
			ignitionReceiver = new CangineIgnitionReceiver();
			registerReceiver(ignitionReceiver,
					new IntentFilter(IGNITION));
		}
	}


	/**
	 * Each manager is fetched before the helper that uses it: pm before setFullWakeLock, which
	 * returns early on null, and uiModeManager before disableDocking, which dereferences it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Started first so the bind has time to connect while the rest of onCreate runs; its
		// return value is not needed here.
		getDb();

		// Must come before sendIgnitionSignal and setFullWakeLock's callers, since the static
		// helpers dereference cntxt.get().
		cntxt = new SoftReference<Context>(getApplicationContext());

		notMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		setFullWakeLock();

		// On a first start batStatus is still 0, which matches no BatteryManager status, so
		// nothing is sent; a value left in the static field by an earlier instance is sent again.
		sendIgnitionSignal(batStatus);

		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		registerGsmStrengthReceiver();

		uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
		registerBatReceiver();
		registerPwrDisConnect();
		registerCarDockReceiver();
		registerIgnitionReceiver();
		disableDocking();
		registerFinishReceiver();


		active=true;

		Log.d(TAG, " onCreate finished: " + toString());
	}

	/**
	 * The notification id chooses which notification is replaced, so calling this again with
	 * ID_NOT2 updates the one that the shutdown timer later cancels.
	 */
	@SuppressLint("NewApi")
	private static void showNotification(String text, boolean permanent, int nr) {
		Notification.Builder ntfb= new Notification.Builder(cntxt.get());
		ntfb.setSmallIcon(R.drawable.ic_launcher);
		ntfb.setContentText(text);
		Notification notification=ntfb.getNotification();

		// The flags are assigned rather than ORed in, so the notification is either ongoing or
		// auto-cancel, never both.
		if (permanent){
			notification.flags = Notification.FLAG_ONGOING_EVENT;
		} else {
			notification.flags = Notification.FLAG_AUTO_CANCEL;
		}
		notMan.notify(nr, notification);
	}

	/**
	 * Sends GPS_ENABLE, turns off the keyguard, optionally holds the screen on and shows the
	 * ongoing notification. Exceptions from the last three steps are swallowed, and the method
	 * returns true in every case.
	 */
	public static boolean activateWakeLock(String from) {

		Intent i = new Intent();
		i.setAction("com.dalvolio.oner.lifa.services.GPS_ENABLE");
		i.putExtra("from", "PowerService activateWakeLock");
		cntxt.get().sendBroadcast(i);		

		try {
			disableLockScreen();
			// The full wake lock is taken only when w4n_keep_screen_on allows it; the keyguard is
			// disabled either way.
			if(PowerService.getScreenStayOn())
				setFullWakeLock();
			showNotification("way4fleet",true, ID_NOT2);
		} catch (Exception e) {
		}
		Log.d(TAG, " Lockscreen disabled from " + from);
		return true;
	}

	/**
	 * Reads the setting lazily and caches it. A failed read caches true, while a null dhelp leaves
	 * the cache empty so that the next call retries.
	 */
	public static boolean getScreenStayOn() {
		if (isScreenStayOn == null) {
			try {
				if (dhelp != null) {
					isScreenStayOn = dhelp.getBoolSetting("w4n_keep_screen_on", true);
				} else {
					Log.e(TAG, " getScreenStayOn called with dhelp  == null!");
				}
			} catch (Exception e) {
				Log.e(TAG, " exception on getting w4n_keep_screen_on take true.");
				isScreenStayOn = true;
			}
		}
		return isScreenStayOn;
	}

	public static void deactivateWakeLock() {
		removeFullWakeLock();
	}
	
	/**
	 * Registered once with LISTEN_SIGNAL_STRENGTHS and removed with LISTEN_NONE in onDestroy.
	 */
	private PhoneStateListener gsmSignalStrengthListener;
	/**
	 * Poll thread used on API 17 and up; it is interrupted and dropped in onDestroy.
	 */
	private Thread altCellInfoGetter=null;
	private static TelephonyManager telephonyManager;
	public static final int ID_NOT2 = 1;
	public static NotificationManager notMan;
	/**
	 * Follow-up delay in milliseconds. It stays 0 until the bind connects, in which case the
	 * shutdown timer fires at once.
	 */
	private static int nachlauf;
	/**
	 * One shared keyguard lock; enableLockscreen clears it so that the next disable creates a new
	 * one.
	 */
	static KeyguardManager.KeyguardLock lock;
	int nullCellInfoCount=0;
	int ErrorRate=-1;

	/**
	 * Sets up two sources that both write signal_level without locking: a 5 s poll thread (API
	 * 17+) that also tracks SIM and data state, and a signal-strength listener. Whichever writes
	 * last decides the value.
	 */
	public void registerGsmStrengthReceiver(){
		try {
			if (Build.VERSION.SDK_INT>=17) {
				// Keeps a single poll thread; a repeated start returns here and so also skips the
				// listener check below, which was already done on the first run.
				if (altCellInfoGetter!=null&&altCellInfoGetter.isAlive()){
					Log.d(TAG, " altCellInfoGetter is already running. NOP");
					return;
				}

				// Restores the last stored values so readers see them before the first poll
				// finishes.
				try{
					signal_level=getDb().getIntSetting("w4n_signal_level",0);
					sim_status =getDb().getIntSetting("w4n_sim_state",TelephonyManager.SIM_STATE_READY);
					data_status=getDb().getIntSetting("w4n_mob_data_state",TelephonyManager.DATA_DISCONNECTED);
				} catch(Exception e){
					Log.d(TAG, " registerGsmStrengthReceiver: error loading initial status values from db: "+e.getMessage());
					e.printStackTrace();
					// A failed read drops the current connection value and binds again, unless a
					// bind is already pending; the defaults below are used meanwhile.
					if(false == dbInitOngoing) {
						dhelp = null;
						getDb();
					}
					signal_level=0;
					sim_status=TelephonyManager.SIM_STATE_READY;
					data_status=TelephonyManager.DATA_DISCONNECTED;
				}

				// Each pass reads the SIM and data state, restarts LiFa when a SIM PIN has been
				// entered, stores both states, derives signal_level from the cell list and stores
				// it when it changed, then sleeps 5 s.
				altCellInfoGetter=new Thread() {
					@Override
					public void run() {
						super.run();
						Log.d(TAG, " onSignalStrengthsChanged(2) alternativer thread gestartet.");
						while(!isInterrupted()) {
							int signal_level_before=signal_level;
							// The value is captured at the start of the pass, so the save check at
							// the end compares against the level before this pass.
							int data_status_before=telephonyManager.getDataState();
							int sim_status_before = telephonyManager.getSimState();
							switch (sim_status_before) {
								case TelephonyManager.SIM_STATE_ABSENT:
									Log.d(TAG, " sim is not inserted!");
									break;
								case TelephonyManager.SIM_STATE_READY:
									Log.d(TAG, " sim card status: Bereit/OK");
									break;
								case TelephonyManager.SIM_STATE_PIN_REQUIRED:
								case TelephonyManager.SIM_STATE_PUK_REQUIRED:
									Log.d(TAG, " sim card status: Eingabe PIN/PUK notwendig");
									break;
								case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
									Log.d(TAG, " sim card status: Netzwerkfreigabe fehlt");
									break;
								case TelephonyManager.SIM_STATE_UNKNOWN:
									Log.d(TAG, " sim card status: Unbekannt");
									break;
								default:
									Log.d(TAG, " sim card status ungültig? int=" + sim_status_before);
									break;
							}
							switch (data_status_before) {
								case TelephonyManager.DATA_CONNECTED:
									Log.d(TAG, " mobile data connected (OK)");
									break;
								case TelephonyManager.DATA_CONNECTING:
									Log.d(TAG, " mobile data is connecting (should work soon)");
									break;
								case TelephonyManager.DATA_DISCONNECTED:
									Log.w(TAG, " mobile data disconnected (not working)");
									break;
								case TelephonyManager.DATA_SUSPENDED:
									Log.d(TAG, " mobile data is suspended (to little bandwidth to function with telephony)");
									break;
							}


							ArrayList<CellInfo> cellStrengthList=null;
							// Cell info is queried only with a ready SIM; otherwise the list stays
							// null and the branch below forces the level to 0.
							if(sim_status_before == TelephonyManager.SIM_STATE_READY) {
								cellStrengthList = (ArrayList<CellInfo>) telephonyManager.getAllCellInfo();
							}

							// The restart runs once the SIM has left the PIN, PUK and unknown
							// states.
							if(restartLifaAfterSimPin && sim_status_before != TelephonyManager.SIM_STATE_PIN_REQUIRED
									&& sim_status_before != TelephonyManager.SIM_STATE_PUK_REQUIRED
									&& sim_status_before != TelephonyManager.SIM_STATE_UNKNOWN) {
								Log.w(TAG, " Sim PIN or PUK was entered restart Lifa..");
								Intent i = new Intent(PowerService.this, LiFa.class);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(i);
								activateWakeLock("on SIM PIN entered");
								restartLifaAfterSimPin = false;
							}

							// A state of -1 is not stored; any other value updates the static
							// field and the stored setting.
							if (-1 != sim_status_before) {
								sim_status = sim_status_before;
								try {
									getDb().setIntSetting("w4n_sim_state",sim_status_before);
								} catch(Exception e){
									Log.d(TAG, " error saving w4n_sim_state: "+e.getMessage());
									e.printStackTrace();
								}
							}

							if (-1!=data_status_before) {
								data_status = data_status_before;
								try {
									getDb().setIntSetting("w4n_mob_data_state",data_status_before);
								} catch (Exception e) {
									Log.d(TAG, " error saving w4n_sim_state: " + e.getMessage());
									e.printStackTrace();
								}
							}



							// Three cases: cells are present, so they are evaluated; the SIM is
							// ready but there are no cells, so only a warning is logged and the
							// level is kept; the SIM is not ready, so the level is forced to 0.
							if (TelephonyManager.SIM_STATE_READY == sim_status_before
								&&cellStrengthList!=null
								&&cellStrengthList.size()>=1) {
								nullCellInfoCount=0;
								for (int i = 0;i< cellStrengthList.size();i++) {

									CellInfo cellI=cellStrengthList.get(i);
									if (cellI==null) {
										Log.e(TAG, " cellInfo("  + i+ ")is null");
										continue;
									}
									Log.d(TAG, " cellInfo("  + i+ ") is class "+cellI.getClass().getSimpleName()+" apiLevel:"+Build.VERSION.SDK_INT);
									// The level is reset for each non-null cell, so the result
									// comes from the last non-null cell in the list; a cell of a
									// type handled below by none of the branches leaves -1.
									signal_level = -1;
									try {
										if (cellI instanceof CellInfoGsm) {
											CellInfoGsm cellI1 = (CellInfoGsm) cellI;
											CellSignalStrengthGsm cgt = cellI1.getCellSignalStrength();
											int level = 0;
											try {
												level = cgt.getLevel();
											} catch(Exception e) {
												e.printStackTrace();
												level=-1;
											}
											// getLevel is used when it lies in 0..4; otherwise the
											// ASU value is mapped, e.g. ASU 10 gives 3 because 10
											// is at least 8, while 99 (unknown) or 2 and below
											// give 0.
											if(level>=0 && level<=4){
												signal_level = level;
												Log.e(TAG, " cellInfo("  + i+ ")is GSM. Level="+signal_level);
											} else {
												int asul1 = cgt.getAsuLevel();
												if (asul1>2&&asul1!=99){
													if (asul1>=12) {
														signal_level=4; // best
													} else if (asul1>=8) {
														signal_level=3;
													} else if (asul1>=5) {
														signal_level=2;
													} else {
														signal_level=1;
													}
												} else {
													signal_level = 0; // worst
												}
												Log.e(TAG, " cellInfo("  + i+ ")is GSM. From asu computed Level="+signal_level);
											}
										}
									} catch (Exception e) {
										Log.e(TAG, " cellInfo (GSM) exception: "+e.getMessage());
										e.printStackTrace();
									}
									try {
										// CDMA cells are evaluated only above API 24; on older
										// versions a CDMA cell leaves the level at -1.
										if (Build.VERSION.SDK_INT > 24) { // 25 = Android 7.1
											if (cellI instanceof CellInfoCdma) {
												CellInfoCdma cellI1 = (CellInfoCdma) cellI;
												CellSignalStrengthCdma cellT = cellI1.getCellSignalStrength();
												int level = 0;
												try {
													level = cellT.getLevel();
												} catch(Exception e) {
													e.printStackTrace();
													level=-1;
												}
												if(level>=0 && level<=4){
													signal_level = level;
													Log.e(TAG, " cellInfo("  + i+ ")is CDMA (android 7.1+). Level = "+signal_level);
												} else {
													// Fallback when getLevel is out of range: dBm and
													// Ec/Io (reported by the API in tenths of a dB) are
													// each mapped to 0..4, and the lower one wins. E.g.
													// -80 dBm gives 3 and Ec/Io -120 gives 2, so the
													// level is 2.
													int cdmaDbm = cellT.getCdmaDbm();
													int cdmaEcio = cellT.getCdmaEcio();
													if (cdmaDbm >= -75) {
														level = 4; // best
													} else if (cdmaDbm >= -85) {
														level = 3;
													} else if (cdmaDbm >= -95) {
														level = 2;
													} else if (cdmaDbm >= -100) {
														level = 1;
													} else {
														level = 0; // worst
													}
													int level2 = 0;
													if (cdmaEcio >= -90) {
														level2 = 4; // best
													} else if (cdmaEcio >= -110) {
														level2 = 3;
													} else if (cdmaEcio >= -130) {
														level2 = 2;
													} else if (cdmaEcio >= -150) {
														level2 = 1;
													} else {
														level2 = 0; // worst
													}
													// the weaker of both values is used
													if (level >= level2) {
														signal_level = level2;
													} else {
														signal_level = level;
													}
													Log.e(TAG, " cellInfo("  + i+ ")is CDMA (android 7.1+). Cdma computed Level = "+signal_level);
												}
											}
										}
									} catch (Exception e) {
										Log.e(TAG, " cellInfo (CDMA api25 ) exception: "+e.getMessage());
										e.printStackTrace();
									}
									try {
										// Same scheme as GSM: getLevel if it lies in 0..4, else
										// the ASU mapping with the same thresholds 12, 8 and 5.
										if (Build.VERSION.SDK_INT >= 18) { // 18 = JellyBean 4.3
											if(cellI instanceof CellInfoWcdma) {
												CellInfoWcdma cellI1 = (CellInfoWcdma) cellI;
												CellSignalStrengthWcdma cst = cellI1.getCellSignalStrength();
												int level = 0;
												try {
													level = cst.getLevel();
												} catch(Exception e) {
													e.printStackTrace();
													level=-1;
												}
												// This range accepts levels 0 to 4; any other
												// level falls through to the ASU
												// computation below.
												if(level>=0 && level<=4){
													signal_level = level;
													Log.e(TAG, " cellInfo("  + i+ ")is WCDMA (api 18). Level="+signal_level);
												} else {
													int asul2 = cst.getAsuLevel();
													if (asul2 > 2&& asul2!=99) {
														if (asul2 >= 12) {
															signal_level = 4; // best
														} else if (asul2 >= 8) {
															signal_level = 3;
														} else if (asul2 >= 5) {
															signal_level = 2;
														} else {
															signal_level = 1;
														}
													} else { // 1 oder 0 sind hier nicht genug Signal
														signal_level = 0; // worst
													}
													Log.e(TAG, " cellInfo("  + i+ ")is WCDMA (api 18). Asu-computed Level="+signal_level+". Asu was="+asul2);
												}
											}
										}
									} catch (Exception e) {
										Log.e(TAG, " cellInfo ( WCDMA api 18) exception: "+e.getMessage());
										e.printStackTrace();
									}
									try {
										// The outer check already requires API 17, so this branch
										// always runs; LTE has no fallback, so an out-of-range
										// getLevel leaves -1.
										if (Build.VERSION.SDK_INT >= 17) { // 17 = Jellybean 4.2
											if(cellI instanceof CellInfoLte){
												CellInfoLte cellI1 = (CellInfoLte) cellI;
												CellSignalStrengthLte cst = cellI1.getCellSignalStrength();
												int level = 0;
												try {
													level = cst.getLevel();
												} catch(Exception e) {
													e.printStackTrace();
													level=-1;
												}
												if(level>=0 && level<=4){
													signal_level = level;
												} else {
													Log.e(TAG, " no lteLevel from getLevel. No alternate computation avail!");
												}
											}
										}
									} catch (Exception e) {
										Log.e(TAG, " cellInfo exception in CellInfoLte: "+e.getMessage());
										e.printStackTrace();
									}
								}
							}else if(sim_status_before==TelephonyManager.SIM_STATE_READY){
								Log.w(TAG, " cellInfo error: telephonyManager.getAllCellInfo() returns null. Maybe the device manufacturer did not implement this functionality!");
							} else if(signal_level!=0) {
								signal_level=0;
								try {
									getDb().setIntSetting("w4n_signal_level",0);
								} catch (Exception e) {
									Log.e(TAG, " cellInfo db exception saving w4n_signal_level: "+e.getMessage());
									e.printStackTrace();
								}
							}

							// Only a value in 0..4 that differs from the start of the pass is
							// stored, so -1 from an unmatched cell never reaches the settings.
							if(signal_level>=0 && signal_level<=4 && signal_level!=signal_level_before) {
									try {
										getDb().setIntSetting("w4n_signal_level",signal_level);
									} catch (Exception e) {
										Log.e(TAG, " cellInfo db exception saving w4n_signal_level: " + e.getMessage());
										e.printStackTrace();
									}
							} else if (signal_level==signal_level_before) {
								Log.d(TAG, " cellInfo: w4n_signal_level stays unchanged at: " + signal_level+". No need to save to db.");
							}

							try {
								// The poll runs every 5 s. Interrupting during the sleep clears
								// the interrupt flag, so the catch sets it again and the loop
								// ends after onDestroy.
								Thread.sleep(5*1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
								interrupt();
							}
						}
					}
				};
				altCellInfoGetter.start();
			} // if api >= 17

			// Attached once per service instance, independent of the API level and of the poll
			// thread.
			if(gsmSignalStrengthListener==null) {
				gsmSignalStrengthListener = new PhoneStateListener() {
					@Override
					@SuppressLint("NewApi")
					public void onSignalStrengthsChanged(SignalStrength signalStrength) {
						super.onSignalStrengthsChanged(signalStrength);
						int oldVal = signal_level;
						try {
							// via SignalStrength.getLevel():
							int al=signalStrength.getLevel();
							if (al >=0 && al <= 4) {
								if(al > 0 && sim_status != TelephonyManager.SIM_STATE_READY){
									Log.w(TAG,  " onSignalStrengthsChanged WARNING: sim is not ready! getLevel returned " + al + ". Correcting to 0!");
									al=0;
								}
								signal_level = al;
								if (signal_level != oldVal) {
									try {
										getDb().setIntSetting("w4n_signal_level", signal_level);
										Log.d(TAG, " onSignalStrengthsChanged event: w4n_signal_level changed and saved to db: "+signal_level);
									} catch (Exception e) {
										Log.e(TAG, " onSignalStrengthsChanged db exception saving w4n_signal_level: " + e.getMessage());
										e.printStackTrace();
									}
								} else {
									Log.d(TAG, " onSignalStrengthsChanged event: w4n_signal_level stays unchanged at: "+signal_level+". No need to save to db.");
								}
							}
						} catch (Exception e) {
							Log.e(TAG, " onSignalStrengthsChanged event: exc. on getLevel: api batLevel not LicenceStatus? "+e.getMessage());
							e.printStackTrace();
							signal_level=-1;
						}

						// bei Fehlwert aus den Rohwerten berechnen
						if(signal_level<0||signal_level>4){
							if(signalStrength.isGsm()) {
								int sgb = 0;
								sgb = signalStrength.getGsmSignalStrength();
								if (sgb > 2&& sgb!=99) {
									if (sgb >= 12) {
										signal_level = 4; // best
									} else if (sgb >= 8) {
										signal_level = 3;
									} else if (sgb >= 5) {
										signal_level = 2;
									} else {
										signal_level = 1;
									}
								} else { // 1 oder 0 sind hier nicht genug Signal
									signal_level = 0; // worst
								}
							} else { // no gsm
								Log.d(TAG,  " onSignalStrengthsChanged event: no batLevel, no gsm: compute batLevel from cdmaDbm and CdmaEcio..");
								int cdmaDbm = signalStrength.getCdmaDbm();
								int cdmaEcio = signalStrength.getCdmaEcio();
								if (cdmaDbm >= -75) {
									signal_level = 4; // best
								} else if (cdmaDbm >= -85) {
									signal_level = 3;
								} else if (cdmaDbm >= -95) {
									signal_level = 2;
								} else if (cdmaDbm >= -100) {
									signal_level = 1;
								} else {
									signal_level = 0; // worst
								}
								// Ec/Io below -150 keeps level2 at 0, which then drags the
								// combined level down to 0.
								int level2 = 0;
								if (cdmaEcio >= -90) {
									level2 = 4; // best
								} else if (cdmaEcio >= -110) {
									level2 = 3;
								} else if (cdmaEcio >= -130) {
									level2 = 2;
								} else if (cdmaEcio >= -150) {
									level2 = 1;
								}
								// the weaker of both values is used
								if (signal_level >= level2) {
									signal_level = level2;
								}
								Log.d(TAG,  " onSignalStrengthsChanged event: no batLevel, no gsm: compute batLevel from cdmaDbm="+cdmaDbm+" and CdmaEcio = "+cdmaEcio+"; Level="+signal_level);
							}
						}


						if(signal_level<0 || signal_level>4 && signal_level!=oldVal) {
							try {
								getDb().setIntSetting("w4n_signal_level",signal_level);
								Log.d(TAG, " onSignalStrengthsChanged: saving w4n_signal_level success");
							} catch(Exception e){
								Log.e(TAG, " onSignalStrengthsChanged: db exception saving w4n_signal_level(2): "+e.getMessage());
								e.printStackTrace();
							}
						}

					}
				}; // TelephonyListener
				Log.d(TAG, " attach listener for onSignalStrengthsChanged");
				telephonyManager.listen(gsmSignalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			}
		} catch (Exception e) {
			Log.e(TAG, " exception on registerGsmStrengthReceiver: "+e.getMessage());
			e.printStackTrace();
		}
	} // registerGsmStrengthReceiver


	/**
	 * Repeats onCreate's setup, but fetches each manager only if it is still null; the
	 * null-guarded register methods make a second start a no-op for receivers that already exist.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Updated on every start so that the stopSelf(serviceID) calls refer to the newest
		// request.
		serviceID = startId;

		getDb();
		if (cntxt==null) cntxt = new SoftReference<Context>(getApplicationContext());

		if (notMan==null) notMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (pm==null) pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		if (telephonyManager==null) telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		registerGsmStrengthReceiver();

		if (uiModeManager==null) uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
		registerBatReceiver();
		registerPwrDisConnect();
		registerCarDockReceiver();
		registerIgnitionReceiver();
		disableDocking();
		registerFinishReceiver();

		active=true;

		Log.d(TAG, " onCreate finished: " + toString());
		// START_STICKY has the system recreate the service after it is killed, which runs this
		// setup again.
		return START_STICKY;
	} // onStartCommand

	public void stopPower() {
		stopSelf(serviceID);
	}

	/**
	 * Each cleanup step sits in its own try block, so one failure, such as a receiver that was
	 * never registered, does not skip the others.
	 */
	@Override
	public void onDestroy() {
		try {
			enableLockscreen();
			removeFullWakeLock();
			telephonyManager.listen(gsmSignalStrengthListener, PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) {
		}
		try{
			// dhelp is non-null only while the bind is connected, so a bind that never connected
			// is not unbound here.
			if(dhelp!=null && mainDbSvc!=null) {
				unbindService(mainDbSvc);
			}
		} catch(Exception e) {
		}
		try{
			if (altCellInfoGetter!=null&&altCellInfoGetter.isAlive()){
				// The interrupt ends the loop either at the next loop check or through the sleep's
				// catch block, which sets the flag again.
				altCellInfoGetter.interrupt();
				altCellInfoGetter=null;
			}
		} catch(Exception e) {
		}
		try {
			unregisterReceiver(pwrDisConnecReceiver);
		} catch (Exception e) {
			// Ok
		}
		try {
			unregisterReceiver(mBatInfoReceiver);
		} catch (Exception e) {
			// ok, could already been unregistered
		}
		try {
			unregisterReceiver(mCarDockReceiver);
		} catch (Exception e) {
			// ok, could already been unregistered
		}
		try {
			unregisterReceiver(finishReceiver);
		}catch (Exception e) {
			// ok, could already been unregistered
		}
		try { 
			unregisterReceiver(ignitionReceiver);
		}catch (Exception e) {
			// ok, could already been unregistered
		}
		active=false;
		Log.d(TAG, " onDestroy finished: " + toString());

		// Both flags are read through AppService.dhelp; if it is null or the read throws, they
		// stay false and Debugger.write receives false.
		boolean minimal=false;
		try {
			minimal = AppService.dhelp.getBoolSetting("w4n_minimal_app",false);
		} catch(Exception e){
			e.printStackTrace();
		}
		boolean debugOn=false;
		try {
			debugOn= AppService.dhelp.getBoolSetting("w4n_debug_w4n",false);
		} catch(Exception e){
			e.printStackTrace();
		}

		Debugger.write(TAG + " onDestroy finished: " + toString(), minimal || debugOn);
	} // onDestroy

	/**
	 * Stores the battery extras into the static fields and sends the ignition state again on every
	 * battery broadcast.
	 */
	public void registerBatReceiver() {

		if (mBatInfoReceiver == null) {
			mBatInfoReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// The extras are stored as delivered: temperature in tenths of a degree
					// Celsius and voltage in millivolts, and plugged falls back to -1 when it is
					// missing.
					batLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
					temp = (float) intent.getIntExtra("temperature", 0);
					vol = (float) intent.getIntExtra("voltage", 0);
					batStatus = intent.getIntExtra("status", 0);
					powerPlugged = intent.getIntExtra("plugged", -1);

					Log.d(TAG, " batStatus = " + batStatus);
					/*
					 * BATTERY_STATUS_CHARGING: The battery is plugged in and
					 * charging. BATTERY_STATUS_DISCHARGING: The battery is
					 * unplugged and discharging.
					 */
					try {
						// While charging, every battery update calls activateWakeLock again
						// through the charging case, which re-acquires the lock if it was
						// released.
						sendIgnitionSignal(batStatus);
					} catch (Exception e) {
					}
				}
			};
			// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state
			// at once.
			registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
	}

	public static int getChargingState() {
		return m_currentChargingState;
	}

	/**
	 * Maps a BatteryManager status to an ignition broadcast: charging sends igni=true and
	 * activates the wake lock, while not charging and discharging send igni=false. FULL and any
	 * other status send nothing.
	 */
	public static void sendIgnitionSignal(int batStatus) {
		switch (batStatus) {
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING: {
				Intent ig = new Intent();
				ig.setAction("com.dalvolio.oner.lifa.services.ignition");
				ig.putExtra("igni", false);
				ig.putExtra("from", "BATTERY_STATUS_NOT_CHARGING");
				cntxt.get().sendBroadcast(ig);
				break;
			}
			case BatteryManager.BATTERY_STATUS_CHARGING: {
				Intent ig = new Intent();
				ig.setAction("com.dalvolio.oner.lifa.services.ignition");
				ig.putExtra("igni", true);
				ig.putExtra("from", "BATTERY_STATUS_CHARGING");
				cntxt.get().sendBroadcast(ig);
				Log.d(TAG, "IGNITION fired true");
				activateWakeLock("displayInfo");
				break;
			}
			case BatteryManager.BATTERY_STATUS_FULL:
				break;
			case BatteryManager.BATTERY_STATUS_DISCHARGING: {
				Intent ig = new Intent();
				ig.setAction("com.dalvolio.oner.lifa.services.ignition");
				ig.putExtra("igni", false);
				ig.putExtra("from", "BATTERY_STATUS_DISCHARGING");
				cntxt.get().sendBroadcast(ig);
				Log.d(TAG, "IGNITION fired false");
				break;
			}
		}
	}

	/**
	 * Handles both power actions with one receiver: disconnect may start the follow-up shutdown,
	 * and connect announces ignition and cancels a pending shutdown.
	 */
	public void registerPwrDisConnect() {
		if (pwrDisConnecReceiver == null) {
			pwrDisConnecReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					Log.d(TAG, " pwrDisConnecReceiver acion = " + action);

					// The actions are matched by suffix, which also matches the full action
					// strings registered in the filter below.
					if (action
							.endsWith(Intent.ACTION_POWER_DISCONNECTED)) {

						// If the read throws, including when AppService.dhelp is null, the service
						// assumes it should stop on battery and shows a toast.
						boolean stopOnBat=true; //default value bei db Fehler
						try {
							stopOnBat = AppService.dhelp.getBoolSetting("w4n_start_stop_on_bat",false);
						} catch (Exception e) {
							Toast.makeText(PowerService.this, "Fehler DB w4n_start_stop_on_bat", Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}

						if(stopOnBat) {
							try {
								Intent ig = new Intent();
								ig.setAction("com.dalvolio.oner.lifa.services.ignition");
								ig.putExtra("igni", false);
								ig.putExtra("from", "ACTION_POWER_DISCONNECTED");
								sendBroadcast(ig);
								// stopdown has to be true before the call, because
								// shutDownAfterWait only schedules its timer while it is set.
								stopdown = true;
								shutDownAfterWait("ACTION_POWER_DISCONNECTED");
								Toast.makeText(PowerService.this, " Zuendung aus.. nachlaufzeit..", Toast.LENGTH_LONG).show();
							} catch (Exception e) {
								Toast.makeText(PowerService.this, "Fehler nachlaufzeit", Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
						}
					}

					if (action
							.endsWith(Intent.ACTION_POWER_CONNECTED)) {
						Log.d(TAG, " PowerIn POWER_CONNECTED");
						Intent ig = new Intent();
						ig.setAction("com.dalvolio.oner.lifa.services.ignition");
						ig.putExtra("igni", true);
						ig.putExtra("from", "ACTION_POWER_CONNECTED");
						sendBroadcast(ig);
						// Sends the ignition state derived from the last battery status as well,
						// which for a charging battery also activates the wake lock.
						sendIgnitionSignal(PowerService.batStatus);
						Log.d(TAG, " mBat POWER_CONNECTED");
						stopdown = false;
						// Clearing finisch lets a later disconnect schedule a new timer; without
						// it shutDownAfterWait would keep returning early.
						if (finisch != null) { // pending shutdown is cancelled
							finisch.cancel();
							finisch = null;
							Log.d(TAG, "finisch: "+ finisch + " stopdown: " + stopdown);
						}
					}
				}
			};
			IntentFilter cn = new IntentFilter();
			cn.addAction(Intent.ACTION_POWER_DISCONNECTED);
			cn.addAction(Intent.ACTION_POWER_CONNECTED);
			registerReceiver(pwrDisConnecReceiver, cn);
			Log.d(TAG, " power disconnect Receiver registered.");
		}
	}

	/**
	 * Starts the follow-up timer, after which the services are told to finish.
	 */

	public void shutDownAfterWait(String from) {
		Log.d(TAG, "shutDownAfterWait finisch: " + finisch + " nachlauf: "
				+ nachlauf + " stopdown: " + stopdown + " from: "+from);
		// A timer that is pending or has already run blocks any new one until a power-connected
		// broadcast clears finisch.
		if (finisch != null) {
			return;
		}
		// Without an earlier power disconnect, stopdown is false and nothing is scheduled, so a
		// FINISH-triggered call does nothing.
		if (stopdown) {
			finisch = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer thread: releases the wake lock, re-enables the keyguard,
					// sends GPS_DISABLE and brings the home screen to the front.
					try {
						deactivateWakeLock();
						enableLockscreen();
						Intent i = new Intent();
						i.setAction("com.dalvolio.oner.lifa.services.GPS_DISABLE");
						i.putExtra("from", "PowerService shutDownAfterWait Timer");
						cntxt.get().sendBroadcast(i);					
						Intent startMain = new Intent(Intent.ACTION_MAIN); // zum Home-Bildschirm
						startMain.addCategory(Intent.CATEGORY_HOME);
						startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(startMain);
					} catch(Exception e){
						Log.e(TAG, " Fehler in shutDownAfterWait: "+e.getClass().getSimpleName());
						e.printStackTrace();
					}
					// When the services are not permanent, FINISH carries update=true, which makes
					// the finish receiver stop the service; otherwise it is sent without the
					// extra, and the receiver's call back into this method returns early.
					boolean autoRun=false;
					try {
						autoRun = getDb().getBoolSetting("w4n_permanent_services",false);
					} catch(Exception e) {
						e.printStackTrace();
					}
					if (!autoRun) {
						Intent i=new Intent();
						i.setAction(FINISH);
						i.putExtra("update", true);
						sendBroadcast(i);	
					} else {
						Intent i=new Intent();
						i.setAction(FINISH);
						sendBroadcast(i);
					}
					Log.d(TAG, " finish aufgerufen nachlauf: " + nachlauf);
					notMan.cancel(ID_NOT2);
				} // run
			}; // TimerTask
			// Fires once after nachlauf milliseconds, e.g. 30000 with the default setting.
			finisch.schedule(task, nachlauf);
		}
	} // shutDownAfterWait

	/**
	 * Registers once for car-mode enter and exit; entering car mode is switched off again
	 * immediately.
	 */
	public void registerCarDockReceiver() {
		if (mCarDockReceiver == null) {
			mCarDockReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// Events whose result code is not RESULT_OK are ignored.
					if (getResultCode() != Activity.RESULT_OK) {
						return;
					}

					// check if it's for car mode

					if (intent.getAction().equals(
							UiModeManager.ACTION_EXIT_CAR_MODE)) {
						Log.d(TAG, " Exit Car Mode");
					} else if (intent.getAction().equals(
							UiModeManager.ACTION_ENTER_CAR_MODE)) {
						// Switches car mode off with flags 0 each time it is entered, matching
						// disableDocking at startup.
						uiModeManager.disableCarMode(0);
					}
				} // onreceive
			}; // anon class

			// listen for the relevant intents for auto car dock events
			IntentFilter filter = new IntentFilter();
			filter.addAction(UiModeManager.ACTION_ENTER_CAR_MODE);
			filter.addAction(UiModeManager.ACTION_EXIT_CAR_MODE);
			registerReceiver(mCarDockReceiver, filter);
		}
	} // registerCarDockReceiver

	/**
	 * Created on first registration and unregistered in onDestroy; the non-null check in each
	 * register method prevents a second registration.
	 */
	private BroadcastReceiver mBatInfoReceiver = null;
	private BroadcastReceiver pwrDisConnecReceiver = null;
	private BroadcastReceiver mCarDockReceiver = null;

	/**
	 * Returning null makes this a started-only service that cannot be bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The Android Wake Lock
	 */
	private static PowerManager.WakeLock mWakeLock;
	
	/**
	 * Keeps a single static wake lock; FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP keeps the screen
	 * on and turns it on when acquired. It does nothing when pm has not been fetched yet.
	 */
	public static void setFullWakeLock() {
		if (pm == null) {
			Log.e(TAG, " ");
			return;
		}

		try {
			if (mWakeLock == null)
				mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP, "w4n:full_wakelock");
			// Acquiring only when the lock is not held keeps its reference count at one, so the
			// single release in removeFullWakeLock frees it.
			if (!mWakeLock.isHeld()) {
				mWakeLock.acquire();
			}
		} catch (Exception e) {
			Log.e(TAG, " error in setFullWakeLock: "+e.getClass().getSimpleName());
			e.printStackTrace();
		}
	}

	/**
	 * Clean up the WakeLock
	 */

	public static void removeFullWakeLock() {
		// Releases the lock if it is held and then drops it, so the next setFullWakeLock creates a
		// new lock.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		mWakeLock = null;
	}	

	/**
	 * Disable lockscreen
	 */

	public static void disableLockScreen() {
		// Creates the shared keyguard lock on first use through cntxt, then disables the keyguard.
		if (lock == null) {
			KeyguardManager keyguardManager = (KeyguardManager) cntxt.get().getSystemService(Context.KEYGUARD_SERVICE);
			lock = keyguardManager.newKeyguardLock("keyguard");
		}
		lock.disableKeyguard();
	}

	/**
	 * Enable lockscreen
	 */
	public static void enableLockscreen() {
		// Re-enables the keyguard and drops the lock object, so a later disable starts from a new
		// lock.
		if (lock != null) {
			lock.reenableKeyguard();
		}
		lock = null;
	}

	/**
	 * Disable driving mode
	 */
	public void disableDocking() {
		// Requires uiModeManager to be set first, which onCreate and onStartCommand do before
		// calling this.
		uiModeManager.disableCarMode(0);
	}

}
