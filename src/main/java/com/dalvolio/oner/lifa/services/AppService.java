/*
 * Runs as a sticky background service that binds to the DB service and the COMMU connection
 * service, starts the power and position services, and registers receivers for finish, settings,
 * upload, screen state, SOS and FTP download actions. Once the DB binding connects, it broadcasts
 * ACTIVE, may start the timer, sets DEBUG from settings, may register the FTP receiver and runs
 * the kiosk-uninstall check. The SOS receiver needs both bindings, so whichever connection
 * completes second registers it. Static fields such as dhelp, commuService, TS and active are
 * shared with other classes, and a chained AlarmManager alarm rebroadcasts START_ALL every 15
 * minutes.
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
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvolio.oner.lifa.R;
import com.dalvolio.oner.lifa.helper.CallSettings;
import com.dalvolio.oner.lifa.helper.Debugger;
import com.dalvolio.oner.lifa.helper.KioskHelper;
import com.dalvolio.oner.lifa.helper.ftp.FTPService;
import com.dalvolio.oner.lifa.plugin.COMMU;
import com.dalvolio.oner.lifa.plugin.DB;
import com.dalvolio.oner.lifa.plugin.HelperFunctions;
import com.dalvolio.oner.lifa.receiver.FtpUploadReceiver;
import com.dalvolio.oner.lifa.receiver.ScreenStateReceiver;
import com.dalvolio.oner.lifa.receiver.SosReceiver;

import java.util.Date;

public class AppService extends Service{
    /**
     * Replaced on each DB connect by the OR of two debug settings; gates download-loop logging and
     * is passed to Debugger.write in onDestroy.
     */
    public static boolean DEBUG = true;
    final static String ALARM_DAILY_KIOSK_CHECK = "com.dalvolio.oner.lifa.CHECK_KIOSK";
    public final static String FINISH = "com.dalvolio.oner.lifa.FINISH";
    public final static String GET_SETTINGS = "com.dalvolio.oner.lifa.GET_SETTINGS";
    public final static String ACTIVE = "com.dalvolio.oner.lifa.ACTIVE";
    public final static String UPLOAD = "com.dalvolio.oner.lifa.service.UPLOAD";
    public final static String FTP_DOWN = "com.dalvolio.oner.lifa.service.DOWNLOAD";
    public final static String FTP_SUCCESS = "com.dalvolio.oner.lifa.service.down.SUCCESS";
    final static String TAG = "AppService ";

    /**
     * Filled lazily by getGateUrl; if the settings read fails it stays null, so the next call
     * tries again.
     */
    String m_gateUrl = null;

    /**
     * Stops the service unless the permanent-services setting is true, but an "update" extra of
     * true forces a stop either way.
     */
    private BroadcastReceiver Finish = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, TAG+" onReceive FINISH update: "+intent.getBooleanExtra("update", false));
            if(dhelp == null) {
                Log.e(TAG, TAG+" onReceive FINISH: unable to get w4n_permanent_services with dhelp = null. Assuming false. Shutting down");
                stopService();
            }
            // Defaults to false, so any failure to read the setting ends in a stop.
            boolean permServices = false;
            try {
                permServices = dhelp.getBoolSetting("w4n_permanent_services",false);
            } catch (Exception e) {
                Log.e(TAG, TAG+" onReceive FINISH: unable to get w4n_permanent_services from DB (Exception). Assuming false. Shutting down");
            }
            // Example: permanent services true and no update extra means the service keeps
            // running; the same setting with update=true stops it.
            if( permServices == false || intent.getBooleanExtra("update", false) == true ) {
                stopService();
            }
        }
    };

    /**
     * Reads the licence holder and auth settings, each falling back to its default string on an
     * exception, and passes both to a new CallSettings; without a DB it does nothing.
     */
    private BroadcastReceiver SettingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            String gw4nLizenzLizenznehmer = "";
            String gw4nLizenzAuth = "";

            if(dhelp==null) {
                Log.e(TAG, TAG+" SettingsReceiver: dhelp = null, unable to call settings");
                return;
            }
            try {
                gw4nLizenzLizenznehmer = dhelp.getStringSetting("w4n_lizenz_lizenznehmer", "Teststellung");
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            try {
                gw4nLizenzAuth = dhelp.getStringSetting("w4n_lizenz_auth", "Mustermann");
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            // The new CallSettings instance is not stored.
            new CallSettings(getBaseContext(), gw4nLizenzLizenznehmer, gw4nLizenzAuth, true);
        }
    };

    /**
     * Cached by getImei after the first non-null lookup.
     */
    private String m_imei = null;

    /**
     * Non-null means the SOS receiver is registered; this guards against a second registration and
     * is cleared in onDestroy.
     */
    private SosReceiver sosReceiver = null;

    private IntentFilter fini, upload, settings, ftp_down, screen_state;
    private BroadcastReceiver Upload = new FtpUploadReceiver();
    /**
     * Created only when the doc-manager setting is true; null means no FTP receiver is registered
     * and onDestroy skips it.
     */
    private BroadcastReceiver Ftp_Down = null;
    private BroadcastReceiver Screen_State = new ScreenStateReceiver();
    /**
     * Set first in onCreate because the static startTimer needs a Context to build the
     * TimerService.
     */
    private static Context cont;
    /**
     * Both are set by RegisterAlarmBroadcast, which has to run before doStartAll uses them.
     */
    public static AlarmManager alarmManager;
    public static PendingIntent pendingIntent;
    BroadcastReceiver alarmReceiver;
    /**
     * Created at most once by startTimer while null; destroyed and reset to null in onDestroy.
     */
    public static TimerService TS=null;
    /**
     * Set at the end of onCreate and cleared in onDestroy.
     */
    public static boolean active=false;
    /**
     * Set when the DB binding connects and nulled on disconnect; most methods check it or catch
     * the resulting exception.
     */
    public static DB dhelp;
    public static COMMU commuService;
    /**
     * 5*60*1000 = 300,000 ms slept between passes of the download loop.
     */
    public static final int DOWNLOAD_COOLDOWN = 5*60*1000; // 5 minutes = 5*60*1000

    /**
     * The latest startId, so stopSelf(serviceID) does nothing if a newer start request has arrived
     * since.
     */
    private int serviceID;



    private ServiceConnection svcDB = new ServiceConnection(){
        public void onServiceConnected(ComponentName name, IBinder service){
            Log.d(TAG, TAG+" DB onServiceConnect");
            dhelp = DB.Stub.asInterface(service);
            // The SOS receiver needs both DB and COMMU; if COMMU is not connected yet, its own
            // callback registers the receiver later.
            if(commuService!=null){
                registerSosReceiver();
            }

            fireActive();

            boolean debug_all = false;
            boolean debug_w4n = false;
            try {
                debug_all = dhelp.getBoolSetting("w4n_debug_all", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                debug_w4n = dhelp.getBoolSetting("w4n_debug_w4n", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // True if either setting is true; a failed read counts as false.
            AppService.DEBUG = debug_all || debug_w4n;

            // Both calls need dhelp, so they only run after it is assigned above.
            conditionalRegisterFtpReceiver();
            conditionalCheckKioskUninstalled();
        }
        public void onServiceDisconnected(ComponentName name){
            // Unbinding after the loss keeps the system from reconnecting this binding;
            // onDestroy's later unbind is wrapped because it can then fail.
            dhelp = null;
            unbindService( svcDB );
        }
    };

    /**
     * True while a COMMU bind is pending so repeated getCommu calls do not start a second bind;
     * both callbacks reset it.
     */
    private boolean commuBindingOngoing = false;

    private ServiceConnection svcCOMMU = null;

    private Thread downloadCycle = null;
    private FTPService downloader = null;

    /**
     * Returns false with no DB, when the kiosk is installed, or on an exception; returns true when
     * no check is required, when a re-check is scheduled or pending, and otherwise the result of
     * sending the warning.
     */
    public boolean conditionalCheckKioskUninstalled() {
        if(dhelp==null) {
            return false;
        }
        try{
            // we are allowed and supposed to have to check (and warn about the uninstallation)
            // if this is not true, simply skip this process.
            if(!KioskHelper.shouldBeInstalled(dhelp)) {
                return true;
            }
            if(!KioskHelper.doWarnUninstalled(dhelp)) {
                return true;
            }
            if(KioskHelper.isInstalled(getPackageManager())) {
                return false;
            }
            // Holds the time of the last warning; the default of -1 makes the difference larger
            // than any real clock, so the first check always warns.
            long nextWarning = dhelp.getLongSetting("kiosk_last_uninstalled_msg",-1);
            // 20*3600*1000 = 72,000,000 ms, i.e. 20 hours; example: a warning sent 5 hours ago
            // leads to the alarm branch instead.
            if(System.currentTimeMillis()-nextWarning > 20*3600*1000) {
                return doUninstalledMessage();
            } else {
                // schedule a later re-check unless one is already pending
                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // When this alarm fires, onStartCommand runs and repeats the check if the DB is
                // bound.
                Intent intent = new Intent(AppService.this, AppService.class);
                intent.putExtra("check_kiosk_uninstall",true);
                // FLAG_NO_CREATE returns null when no matching PendingIntent exists; matching uses
                // request code 191817 and the intent, whose extras do not count in the comparison.
                boolean alarmUp = PendingIntent.getService(this, 191817,
                                    intent,
                                    PendingIntent.FLAG_NO_CREATE) != null;
                if (!alarmUp) {
                    PendingIntent pi = PendingIntent.getService(this, 191817, intent, 0);
                    // RTC does not wake the device; the alarm fires 20 hours ahead, or later if
                    // the device sleeps.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + (20*3600*1000), pi);
                }
                return true;
            }
        } catch (Exception e) {
            Log.d(TAG, TAG+" conditionalCheckKioskUninstalled error:",e);
        }
        return false;
    }


    /**
     * Queues a chat command built from the localized warning, the IMEI and the current time, sent
     * to the gate URL, then stores the time so the 20-hour window restarts.
     */
    public boolean doUninstalledMessage() {
        try {
            if(dhelp==null) {
                Log.d(TAG, TAG+" doUninstalledMessage: no db, no chat is created.");
            }
            String warnMsg = getResources().getString(R.string.kiosk_uninstalled_warning);
            dhelp.insertToSend(HelperFunctions.buildChatCmd(warnMsg, getImei(), new Date()),
                                0, 2, 0,
                                5, getGateUrl());
            // If an earlier step threw, this timestamp is not written, so the next check tries
            // again.
            dhelp.setLongSetting("kiosk_last_uninstalled_msg", System.currentTimeMillis());
            return true;
        } catch(Exception e) {
            Log.e(TAG, TAG+" doUninstalledMessage error: ",e);
            return false;
        }
    }
    /**
     * Uses the server URL setting with its default when none is stored; on a read error it returns
     * null.
     */
    public String getGateUrl() {
        if(m_gateUrl == null){
            try{
                m_gateUrl = dhelp.getStringSetting("w4n_server_url","server.example:30175");
            }catch(Throwable t){
                Log.e(TAG,TAG+" unable to read gateUrl from settings: "+t.getClass().getSimpleName());
                t.printStackTrace();
            }
        }
        return m_gateUrl;

    }
    /**
     * getDeviceId needs the phone-state permission; a null result is not cached and the lookup
     * repeats.
     */
    public String getImei() {
        if(m_imei == null) {
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            m_imei = tm.getDeviceId();
        }
        return m_imei;
    }
    /**
     * Only the first call registers; later calls return at once. The current DB, COMMU and IMEI
     * are passed to the receiver's constructor.
     */
    public void registerSosReceiver() {
        if(sosReceiver != null) {
            return;
        }
        sosReceiver =  new SosReceiver(dhelp, getCommu(), getImei());
        IntentFilter intentFilter = new IntentFilter("com.dalvolio.oner.lifa.SOS");
        this.registerReceiver(sosReceiver,intentFilter);
        Log.d(TAG,TAG+" sosReceiver started.");

    }

    /**
     * Binding is asynchronous, so everything that needs dhelp waits for svcDB's callback rather
     * than running here.
     */
    public void onCreate(){
        super.onCreate();

        AppService.cont = this;
        Intent i = new Intent( "com.dalvolio.osk.DB" );
        // The explicit class name decides which service is bound; the action string only labels
        // the intent.
        i.setClassName( "com.dalvolio.oner.lifa", "com.dalvolio.oner.lifa.db.DBShare" );
        bindService( i, svcDB, Context.BIND_AUTO_CREATE );
        // Each helper service is started only when its own active flag shows it is not already
        // running.
        if(!PowerService.active) {
            startService( new Intent( getBaseContext(), PowerService.class ) );
        }
        if(!PositionControlService.active) {
            startService( new Intent( getBaseContext(), PositionControlService.class ) );
        }
        startPlugins();

        // Must come before doStartAll, which reads the alarmManager and pendingIntent set here.
        RegisterAlarmBroadcast();

        //Registerieren des Broadcast Receiver für die Intent-Actions
        fini = new IntentFilter();
        fini.addAction(FINISH);
        registerReceiver(Finish,fini);

        settings = new IntentFilter();
        settings.addAction(GET_SETTINGS);
        registerReceiver(SettingsReceiver,settings);

        upload = new IntentFilter();
        upload.addAction(UPLOAD);
        registerReceiver(Upload,upload);

        screen_state = new IntentFilter();
        screen_state.addAction(Intent.ACTION_SCREEN_OFF);
        screen_state.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(Screen_State,screen_state);

        active=true;
        // Arms the first START_ALL alarm 15 minutes from now.
        doStartAll();

        Log.d(TAG, TAG+" onCreate finished: "+this.toString());

    }
    /**
     * Runs after each DB connect; the null check keeps the FTP receiver from being registered
     * twice by one instance.
     */
    private void conditionalRegisterFtpReceiver() {
        if(Ftp_Down!=null) {
            return;
        }
        boolean dman = false;
        boolean docsAvail = false;
        try {
            dman = dhelp.getBoolSetting("w4n_doc_manager",false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(dman==true){
            Ftp_Down = new FTPDownReceiver();
            ftp_down = new IntentFilter();
            ftp_down.addAction(FTP_DOWN);
            ftp_down.addAction(FTP_SUCCESS);
            registerReceiver(Ftp_Down, ftp_down);
            try {
                docsAvail = dhelp.getBoolSetting("w4f_ftp_docs_avail",false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If documents are already flagged as available, downloading starts without waiting
            // for a DOWNLOAD broadcast.
            if(docsAvail) {
                startDownloadCycle();
            }
        }
    }
    /**
     * Each start, including the kiosk re-check alarm, broadcasts GETALLOWED, makes sure COMMU
     * binding has started and re-runs the kiosk check when the DB is bound.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.serviceID = startId;
        Intent launchkiosk = new Intent();
        launchkiosk.setAction("com.dalvolio.oner.lifa.security.kiosk.GETALLOWED");
        sendBroadcast(launchkiosk);
        getCommu();
        if(dhelp!=null) {
            conditionalCheckKioskUninstalled();
        }
        return Service.START_STICKY; // held ihn am leben wenn systemspeicher eng
    }

    /**
     * Returning null means clients cannot bind to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    /**
     * Returns the current COMMU interface, which is null until the bind completes, so callers must
     * handle null; the first call starts the bind.
     */
    public COMMU getCommu(){
        if(commuBindingOngoing) {
            return commuService;
        }
        if(commuService==null){
            commuBindingOngoing = true;
            svcCOMMU = new ServiceConnection(){
                public void onServiceConnected(ComponentName name, IBinder service){
                    commuService = COMMU.Stub.asInterface(service);
                    commuBindingOngoing = false;
                    Log.d(TAG, TAG+" COMMU onServiceConnect");
                    if(dhelp!=null){
                        registerSosReceiver();
                    }
                }
                public void onServiceDisconnected(ComponentName name){
                    Log.d(TAG,TAG+" COMMU onServiceDisconnected");
                    commuService=null;
                    commuBindingOngoing = false;
                }
            };
            Intent i = new Intent( "com.dalvolio.osk.COMMU" );
            i.setClassName( "com.dalvolio.oner.lifa", "com.dalvolio.oner.lifa.services.ConnectionService" );
            try {
                bindService(i, svcCOMMU, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                // don't let exceptions from commu bind propagate.
            }
        }
        return commuService;
    }

    /**
     * Each unregister is wrapped separately so one failure does not skip the remaining cleanup.
     */
    public void onDestroy(){
        super.onDestroy();
        stopService( new Intent( this, GpsService.class ) );
        UnregisterAlarmBroadcast();
        try {
            unregisterReceiver(Finish);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(SettingsReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(Upload);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(Screen_State);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if(sosReceiver != null) {
                unregisterReceiver(sosReceiver);
            }
            // Cleared so a later registerSosReceiver call would register again.
            sosReceiver = null;
        } catch(Throwable t) {
            t.printStackTrace();
        }

        if(Ftp_Down!=null) {
            try {
                unregisterReceiver(Ftp_Down);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(downloadCycle!=null) {
            if(downloadCycle.isAlive()) {
                // The interrupt reaches the loop's sleep, whose InterruptedException handler
                // returns and ends the thread.
                downloadCycle.interrupt();
            }
        }

        Intent p = new Intent();
        p.setClass( this, PowerService.class );
        stopService( p );
        if(svcDB!=null){
            try {
                unbindService(svcDB);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if(svcCOMMU!=null){
            try {
                unbindService( svcCOMMU );
            } catch(Throwable t) {
                t.printStackTrace();
            }
        }
        if(TS!=null){
            TS.onDestroy();
            TS=null;
        }
        active=false;
        // Removes the process-wide default handler for uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(null);
        Log.d(TAG, TAG+" onDestroy finished: "+this.toString());
        Debugger.write(TAG+" onDestroy finished: "+this.toString(),AppService.DEBUG);
    }

    /**
     * stopSelf with the stored id stops only if no newer start request arrived.
     */
    public void stopService() {
        this.stopSelf(serviceID);
    }
    /**
     * The timer starts only when the minimal-app setting is false; a failed read defaults to true,
     * so no timer.
     */
    private void fireActive()   {
        Intent in = new Intent();
        in.setAction(ACTIVE);
        sendBroadcast(in);

        boolean isMinimal = true;
        try {
            isMinimal = dhelp.getBoolSetting("w4n_minimal_app",true);
        } catch (Exception e) {
            Log.e(TAG,TAG+" Exception on fireActive / get w4n_minimal_app setting! Assuming true.");
        }

        if(!isMinimal) {
            startTimer("AppService onCreate");
        }



        Log.d(TAG, TAG+" activ fired");
    }
    /**
     * Static so other code can start the timer; cal is only logged, and a second call does nothing
     * once TS exists.
     */
    public static void startTimer(String cal){
        Log.d(TAG, TAG+"w4f_Timer caled from: "+cal+" TS: "+TS);
        if(TS==null){
            TS = new TimerService(cont);
            Log.d(TAG, TAG+"w4f_Timer startet");
        }
    }

    public void startPlugins()  {
        Log.d(TAG, TAG+" SDK - Version = "+Build.VERSION.SDK_INT);
        Intent in = new Intent();
        in.setAction("com.dalvolio.oner.lifa.START_ALL");
        // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in stopped packages get the broadcast too.
        in.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(in);

        Log.d(TAG, TAG+" START_ALL fired");
    }
    /**
     * Sets a one-shot alarm 15*60*1000 = 900,000 ms ahead; alarmReceiver calls this again on each
     * firing, so the alarms form a chain.
     */
    private static void doStartAll()     {
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+(15*60*1000), pendingIntent);
        Log.d(TAG, TAG+"RESTART_ALL AlarmManager started");
    }

    private void UnregisterAlarmBroadcast()  {
        // Cancelling stops the chain; otherwise the pending broadcast would keep firing.
        alarmManager.cancel(pendingIntent);
        getBaseContext().unregisterReceiver(alarmReceiver);
    }
    private void RegisterAlarmBroadcast()   {
        Log.i(TAG, TAG+"Register Alarm Receiver");
        //Register Alarm
        alarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, TAG+"Alarm runns off");
                Intent in = new Intent();
                in.setAction("com.dalvolio.oner.lifa.START_ALL");
                in.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                sendBroadcast(in);
                doStartAll();
            }
        };

        // The receiver listens for the same action that pendingIntent broadcasts, so each alarm
        // lands in onReceive above.
        registerReceiver(alarmReceiver, new IntentFilter("com.dalvolio.service.start_all"));
        pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.dalvolio.service.start_all"), 0);
        alarmManager = (AlarmManager)(AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Plays the bundled alert sound as a ringtone on its own thread after taking a wake lock
     * through PowerService; a failure is only logged.
     */
    private void playSound() {
        Thread t = new Thread(){
            @Override
            public void run(){
                PowerService.activateWakeLock("AppService msgArrived");
                try {
                    Uri defaultRingtoneUri = Uri.parse("android.resource://" + AppService.this.getPackageName() + "/" + R.raw.alert);
                    Ringtone defaultRingtone = RingtoneManager.getRingtone(getApplicationContext(), defaultRingtoneUri);
                    defaultRingtone.play();

                } catch (Exception e) {
                    Log.d(TAG, TAG+"playing Sound EXEPTION: ");
                }

                Log.d(TAG, TAG+"playing Sound: ");
            }
        };
        t.start();
    }

    /**
     * Inner class so it can reach downloadCycle; DOWNLOAD starts or restarts the loop and SUCCESS
     * interrupts it until the next DOWNLOAD.
     */
    public class FTPDownReceiver extends BroadcastReceiver {
        private final String TAG = "FTPDownReceiver ";
        @Override
        public void onReceive(Context c, Intent i) {
            Log.d(TAG,TAG+"Action: "+i.getAction()+" c: "+c);
            if(i.getAction().startsWith(FTP_DOWN)) {
                startDownloadCycle();
            } else if(i.getAction().startsWith(FTP_SUCCESS)) {
                if(downloadCycle!=null && downloadCycle.isAlive()) {
                    downloadCycle.interrupt();
                }
            }
        }
    }

    /**
     * If the loop is alive and the downloader is working, nothing happens; if the loop is alive
     * but the downloader is idle, that loop is interrupted and replaced.
     */
    private void startDownloadCycle() {
        if(downloadCycle!=null && downloadCycle.isAlive()) {
            if(downloader!=null && downloader.isWorking()) {
                Log.d(TAG,TAG+" startDownloadCyle: DL is running noop.");
                return;
            } else if(downloader!=null && !downloader.isWorking()) {
                Log.d(TAG,TAG+" startDownloadCyle: DL not active. new intent: restart cycle!");
                downloadCycle.interrupt();
                downloadCycle = null;
            }
        }

        downloadCycle = new Thread() {
            public void run() {
                // Each pass rereads the docs-available flag and returns when it is false or the
                // read throws, so clearing the flag ends the loop within one cooldown.
                do {
                    try {
                        boolean docs_avail = false;
                        docs_avail = dhelp.getBoolSetting("w4f_ftp_docs_avail", false);
                        if(!docs_avail) {
                            Log.d(TAG,TAG+" w4f_ftp_docs_avail is false, ther are no new docs! NOOP!");
                            return;
                        }
                    } catch (Exception e) {
                        return;
                    }
                    // die timings sind jetzt:
                    // checken: alle 5 Minuten
                    // download attempt nur wenn:
                    // docs sind da und downloader is nicht im lauf
                    // nach versuch: 300000 schlafen
                    if (downloader != null && downloader.isWorking()) {
                        if (downloader.isWorking() && DEBUG) {
                            Log.d(TAG, TAG+" downloadCycle: downloader arbeitet noch (d.h. DL dauert länger als 5min oder Absturz?)");
                        }
                    } else {
                        if(DEBUG) Log.d(TAG,TAG+" downloadCycle: starte erneuten DL Versuch..");
                        // The new FTPService is kept so later passes and startDownloadCycle can
                        // ask isWorking.
                        downloader = new FTPService(false, AppService.this, dhelp);
                    }
                    try {
                        // Example: with docs still flagged, an attempt starts at t=0 and the next
                        // check comes at t=5 min.
                        Thread.sleep(DOWNLOAD_COOLDOWN);
                    } catch(InterruptedException ie) {
                        Log.d(TAG, TAG+" onInterrupt downloadCycle");
                        return;
                    }
                } while (!Thread.currentThread().isInterrupted());
            }
        };
        downloadCycle.start();
    }
}
