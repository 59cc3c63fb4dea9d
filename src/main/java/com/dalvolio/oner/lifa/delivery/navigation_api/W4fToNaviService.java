/*
 * Abstract Android service base that links the app's delivery data to an external navigation app.
 * Static helpers detect once which supported navigation app is installed, cache its numeric code,
 * and map that code to a launch intent, a name and the matching subclass service. An instance
 * lazily binds a DB service, an ETA service and a GPS service; when the DB connects, it restores
 * the current destination from settings and then calls onDbReady. Clients get the NaviBinder to
 * set a destination and to start or stop routing, which goes through the abstract hooks. ETA
 * uploads run on their own thread at most every 120 seconds, and a FINISH broadcast ends the
 * service through onFinish.
 */
package com.dalvolio.oner.lifa.delivery.navigation_api;

import tools.AppInstallChecker;
import tools.DeviceIdentity;

import status.DbStatus;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dalvolio.oner.lifa.MainActivity;
import com.dalvolio.oner.lifa.R;
import com.dalvolio.oner.lifa.db.DBShare;
import com.dalvolio.oner.lifa.delivery.deliverydataprovider.W4fEtaService;
import com.dalvolio.oner.lifa.delivery.navigation_api.maptrip.W4fMaptripService;
import com.dalvolio.oner.lifa.delivery.navigation_api.ptv.W4fPtvService;
import com.dalvolio.oner.lifa.delivery.navigation_api.brilabex.W4fBrilabexService;
import com.dalvolio.oner.lifa.services.GpsService;

import java.util.Date;

import navi.NaviPosition;
import geo.GeoUtils;

/**
 * Subclasses provide the routing hooks (startRouting, stopRouting, onNavigationStopped, onDbReady,
 * onFinish); the base keeps the destination, the service bindings and the ETA throttling.
 */
public abstract class W4fToNaviService extends Service {
    /**
     * Set only by NaviBinder.restartInterface; separate from currentDestination, and null or -1
     * until that call.
     */
    private String tourNr = null;
    private int serialNr = -1;
    private double currentLatitude = 0.0d;
    private double currentLongitude = 0.0d;
    /**
     * Cleared by NaviBinder.restartInterface and set through setRoutingInProgress; the base class
     * never reads it.
     */
    public boolean routingInProgress = false;
    /**
     * Becomes true only after startNavigationToPosition has loaded a destination; nothing here
     * resets it.
     */
    public boolean navigationStarted = false;
    /**
     * Written only through setRoutingEnabled; the base class itself never checks it.
     */
    public boolean routingEnabled = true;
    /**
     * Static, so one detection result is shared by every instance in the process; -1 means not
     * detected yet, and resetNaviCache returns it to that state.
     */
    private static int cachedNaviToUse = -1;
    /**
     * Null means a user defined destination, and no ETA is sent for it; it is written by the
     * binder, by the DB connect callback and by setCurrentDestination.
     */
    private NaviPosition currentDestination = null;

    private final boolean forceShutdown = false;

    private final boolean featureEnabled = false;

    public final long no_timeout = 0L;

    boolean etaSending = false;
    /**
     * Server time in seconds of the last successful upload; 0 means never, so the first throttle
     * check in sendEtaConditional always passes.
     */
    public long lastEtaSentTime = 0;
    private final int naviToUseOnError = 0;
    /**
     * Null until it is read from settings; a failed read leaves it null so the next call tries
     * again.
     */
    private Float acceptMeters = null;

    /**
     * Last fleet URL read from settings and pushed to the ETA service; sendEtaConditional compares
     * it with the service's URL before each upload.
     */
    public String soapUrl = null;

    /**
     * Goes through getDbService, so calling it can start a DB bind as a side effect.
     */
    public String getImei() {
        return DeviceIdentity.getImei(this, getDbService());
    }

    public static final String mainActivityName = MainActivity.class.getName();
    public static int naviRequestCode = 19;
    /**
     * Static and shared with the static helpers; setLogTag replaces it for every instance.
     */
    public static String logTag = "w4f2:w4fToNaviS_noTAG";
    /**
     * Non-null only while registered; registerFinishReceiver uses it to skip double registration.
     */
    public BroadcastReceiver finishReceiver=null;

    /**
     * Static, so a binder obtained by one instance also counts as bound for every other instance.
     */
    public static GpsService.GpsBinder gpsBinder = null;
    /**
     * True from just before bindService until either connection callback runs, so repeated calls
     * don't start a second bind.
     */
    boolean gpsBinding=false;
    private ServiceConnection gpsConnection=null;

    public ServiceConnection etaConnection=null;

    private final NaviBinder naviBinder = new NaviBinder();

    /**
     * PackageManager returns null when the package is missing or has no launcher activity, so
     * callers must check the result.
     */
    public static Intent getLaunchIntent(Context context,String packageName){
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    public static void resetNaviCache() {
        cachedNaviToUse = -1;
    }

    /**
     * Teardown order: the receiver is unregistered, pending handler work is dropped, the DB is
     * unbound and then the thread stops; each step is wrapped so that one failure doesn't skip the
     * later ones.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (finishReceiver != null) {
            try {
                unregisterFinishReceiver();
            } catch (Throwable ignored) {}
        }
        try {
            if (handler != null) handler.removeCallbacksAndMessages(null);
        } catch (Throwable ignored) {}
        handler = null;

        // unbindService throws when the connection is not registered; that exception is swallowed
        // here, and the binder field is cleared regardless.
        try {
            if (dbService != null || dbConnection != null) {
                unbindService(dbConnection);
            }
        } catch (Throwable ignored) {}
        dbService = null;

        // Stop the background thread.
        if (backgroundThread != null) {
            // quitSafely still delivers messages that are already due, then ends the looper; with
            // the field cleared, a later getHandler starts a fresh thread.
            backgroundThread.quitSafely();
            backgroundThread = null;
        }
    }

    private void unregisterFinishReceiver() {
        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
        }
        finishReceiver=null;
    }

    /**
     * Binds lazily and returns null until onServiceConnected has run, so callers have to retry. A
     * watchdog resets a bind that stays pending too long: with bindStartTime 1,000,000 ms and a
     * current time of 1,006,000 ms, the difference of 6,000 ms exceeds 5,000, bindStartTime drops
     * to 0 and the block below binds again with a new connection.
     */
    public W4fEtaService.EtaServiceBinder getEtaService() {
        if (etaService == null && bindStartTime > 0) {
            long curTime = DbStatus.serverTimeMillis();
            if (curTime - bindStartTime > 5 * 1000) {
                // after 5 sec still not called onServiceConnect during bindService
                Log.e(logTag, logTag + " MaptripEtaService not bound after 5Sek! Rebind!");
                // Reset bind start time.
                bindStartTime = 0;
            }
        }

        // bindStartTime of 0 means no bind is pending, so this block runs once per bind attempt.
        if (etaService == null && bindStartTime == 0) {
            // system time is used as bind start time while the server time is dirty
            if (DbStatus.isTimeDirty()) bindStartTime = System.currentTimeMillis();
            else {
                bindStartTime = DbStatus.serverTimeMillis();
            }
            etaConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.d(logTag, logTag + " onServiceConnected MaptripEtaService");
                    etaService = (W4fEtaService.EtaServiceBinder) service;
                    // Pushes the URL only if the DB is already bound; otherwise the DB connect
                    // callback does it once both services are present.
                    if (getDbService() != null) {
                        try {
                            soapUrl = getDbService().getString("delivery_fleet_url", "https://fleet-server.example/Services/Delivery2Fleet.asmx");
                            if (soapUrl == null || soapUrl.isEmpty()) {
                                Log.e(logTag, logTag + " soap url null/empty! Kmp setting corrupt?!");
                            } else etaService.setServiceUrl(soapUrl);
                        } catch (Throwable pe) {
                            Log.e(logTag, logTag + " on UpdateService connect: error reading soap url from db or in setSoapURL (to update service connection): " + pe.getMessage());
                        }
                    }

                    Log.w(logTag, logTag + " soap update service is bound!");

                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.w(logTag, logTag + " on MaptripEtaServe unbind");
                    // Clearing both fields lets the next getEtaService call start a fresh bind
                    // right away.
                    etaService = null;
                    bindStartTime = 0;
                }
            };
            Intent intent = new Intent();
            intent.setClass(this, W4fEtaService.class);
            intent.putExtra("caller", "w4fMaptripService3");

            try {
                // On an exception, the same bind is tried once more before it gives up until the
                // next call.
                bindService(intent, etaConnection, Context.BIND_AUTO_CREATE);
                Log.w(logTag, logTag + " etaUpdates is null. Calling intent to start UpdateService");
            } catch (Throwable e1) {
                Log.e(logTag, logTag + " etaUpdates is null. Exception on intent to bind UpdateService: " + e1.getMessage());
                try {
                    bindService(intent, etaConnection, Context.BIND_AUTO_CREATE);
                } catch (Throwable e2) {
                    Log.e(logTag, logTag + " etaUpdates is null. Exception2 (2nd try) on intent to bind UpdateService.");
                }
            }
        }
        return etaService;
    }

    public boolean isDestinationFlagged() {
        // Copied into a local so that a concurrent change of the field can't slip in between the
        // null check and the read.
        final NaviPosition destination = currentDestination;
        if (destination == null) return false;
        return destination.flagged;
    }

    /**
     * Maps a detection code to an intent that brings the navigation app to the front: codes 1 and
     * 8 use the package launch intent, which may be null, and codes 2, 3 and 4 use helper intents.
     */
    public static Intent getNaviIntent(Context context, int naviToUse) {
        Intent navi = null;

        switch (naviToUse) {
            // Unknown codes fall through to case 0 and give no intent; code 3 returns the Brilabex
            // back-button intent directly.
            default:
            case 0:
                return null;

            case 3: // brilabex fleet

                return W4fBrilabexService.createBackButtonIntent();
            case 1: // googlemaps:
                navi =  getLaunchIntent(context, "com.google.android.apps.maps");
                break;

            case 2: // brilabex caravan w/o interface but with state
                navi =  W4fBrilabexService.createTruckStartIntent(context);
                break;

            case 4: // maptrip
                navi =  GeoUtils.getMaptripIntent();
                break;
            case 8: // PTV Navigator
                navi =  getLaunchIntent(context, "com.ptv.navigation.dalvolio");
                break;
        }
        return navi;
    }

    /**
     * Log-friendly names per code; any code not listed keeps the default string.
     */
    public static String getNaviName(int naviToUse) {
        String naviName = "Unknown/unsupported navigation";
        switch (naviToUse) {
            case 0:
                naviName = "No Navi installed";
                break;

            case 8:
                naviName = "PTV Navigator";
                break;

            case 1:
                naviName = "Google Maps";
                break;

            case 3:
                naviName = "Brilabex with interface";
                break;

            case 2:
                // caravan state - no interface
                naviName = "Brilabex simple set dest";
                break;

            case 4:
                naviName = "Maptrip";
                break;

        }
        return naviName;
    }

    /**
     * Runs detection (cached after the first call); code 0 and any unlisted code give the
     * localized unsupported text.
     */
    public static String getNaviDisplayName(Context context){
        int naviToUse = detectNaviToUse(context);
        switch (naviToUse){
            case 0: return context.getString(R.string.unsupported_navi);
            case 1: return "Google maps";
            case 2: return "Brilabex Truck";
            case 3: return "Brilabex Fleet";
            case 4: return "Maptrip";
            case 8: return "PTV Navigator";

        }
        return context.getString(R.string.unsupported_navi);
    }

    /**
     * Only codes 8, 3 and 4 have an interface service; codes 0, 1 and 2 return null, so no
     * subclass is started. For example, with only the code 2 app installed, detection gives 2 and
     * this returns null.
     */
    public static Intent getNaviServiceIntent(Context context) {
        Intent navi = new Intent();

        int naviToUse = detectNaviToUse(context);

        switch (naviToUse) {
            default:

                return null;

            case 8: // ptv navigator
                navi.setClass(context, W4fPtvService.class);
                Log.d(logTag, logTag + " naviService = w4fPtvService");
                break;

            case 3: // brilabex fleet - has interface! (sdk)
                navi.setClass(context, W4fBrilabexService.class);
                Log.d(logTag, logTag + " naviService = w4fBrilabexService");
                break;

            case 4: // maptrip
                navi.setClass(context, W4fMaptripService.class);
                Log.d(logTag, logTag + " naviService = w4fMaptripService");
                break;

        }

        return navi;
    }

    // detect the navi to use once, in this order: PTV navigator, brilabex fleet,
    // brilabex truck, maptrip, google maps. 0 if none of them is installed.
    public static int detectNaviToUse(Context context) {
        // The first match in this order wins and is cached. If the code 8 and code 4 apps are both
        // installed, the result is 8. Apps installed later are only picked up after
        // resetNaviCache.
        if (cachedNaviToUse < 0) { // not yet detected
            if (AppInstallChecker.isInstalled(context,"com.ptv.navigation.dalvolio")) {
                Log.d(logTag, logTag + " getNaviToUse: found ptv navigator.");
                cachedNaviToUse = 8;
            }
            else if (W4fBrilabexService.isBrilabexFleetInstalled(context)) {
                Log.d(logTag, logTag + " getNaviToUse: found brilabex fleet with adas interface and ETA.");
                cachedNaviToUse = 3;
            } else if (W4fBrilabexService.isBrilabexTruckInstalled(context)) {
                // set dest intent
                Log.d(logTag, logTag + " getNaviToUse: found brilabex caravan/truck. No interface (no ETA). Set dest intents only.");
                cachedNaviToUse = 2;
            } else if (GeoUtils.isMaptripInstalled(context)) {

                Log.d(logTag, logTag + " getNaviToUse: found maptrip");
                cachedNaviToUse = 4;
            } else if (AppInstallChecker.isInstalled(context,"com.google.android.apps.maps")) {
                Log.d(logTag, logTag + " getNaviToUse: found only google maps.");
                cachedNaviToUse = 1;
            } else {
                Log.w(logTag, logTag + " getNaviToUse: no supported navi app found!");
                cachedNaviToUse = 0;
            }
        }

        return cachedNaviToUse;
    }

    /**
     * system/timeserver time - not device date/time!!!!
     */
    public Date getCurrentTime() {
        // Defaults to device time, which is kept when the server time is 0 or less or when reading
        // it throws.
        Date now = new Date();
        try {
            // returns milliseconds, 0 or less if no server time is available.
            long currentTime = DbStatus.serverTimeMillis();
            if (currentTime > 0) {
                now = new Date(currentTime);
            }
        } catch (Throwable e) {
            Log.e(logTag, logTag + " exception getting time from Timeserver: " + e.getMessage());
            now=new Date();
        }
        return now;
    }

    /**
     * Default no-op; NaviBinder.relaunchNavigation forwards here.
     */
    public void onRelaunchNavigation(String tournr, int serial) {}

    /**
     * Upload is skipped for a null or stale destination, or when the last send is under 120
     * seconds ago; the binder and network work then runs on a new thread so the caller is not
     * blocked.
     */
    public void sendEtaConditional() {
        if (currentDestination == null) {
            Log.d(logTag, logTag + " no TourNr or no Location serial set for destination. This must be a user defined destination. Do NOT update eta for user defined destinations.");
            return;
        }

        if (currentDestination.isStale()) {
            Log.w(logTag, logTag + " current navi destination does not match current Delivery destination. Do NOT send eta.");
            return;
        }

        // Both sides are in seconds. With lastEtaSentTime 1000 and a current time of 1100, 1120 >
        // 1100 and it returns; from second 1121 on, the upload goes ahead.
        if (lastEtaSentTime + 120 > getCurrentTime().getTime() / 1000) return; // has sent less than 120 seconds ago

        new Thread() {
            public void run() {
                Log.v(logTag, logTag + " etaToSoapConditional: now calling soap MaptripEtaService.sendEtaNow");
                // Calling the getters also starts any missing bind, so a later call can succeed
                // even though this one returns.
                if (getDbService() == null || getEtaService() == null) {
                    if (getDbService() == null) {
                        Log.e(logTag, logTag + " etaToSoapConditional: DB not bound yet.");
                    }
                    if (getEtaService() == null) {
                        Log.e(logTag, logTag + " etaToSoapConditional: MaptripEtaService not bound yet.");
                    }
                    return;
                }
                // DB seems ok.. afterwards refresh or set the Eta URL
                final String etaServiceUrl = getEtaService().getServiceUrl();
                // The URL is re-read from settings whenever the ETA service holds a different one,
                // so a changed setting reaches the service before the next upload.
                if (soapUrl == null || !soapUrl.equals(etaServiceUrl)) {
                    try {
                        W4fToNaviService.this.soapUrl = getDbService().getString("delivery_fleet_url", "https://fleet-server.example/Services/Delivery2Fleet.asmx");
                        if (soapUrl == null || soapUrl.isEmpty()) {
                            Log.e(logTag, logTag + " etaToSoapConditional: soap url from DB null/empty! Kmp setting corrupt?!");
                        }
                        else {
                            getEtaService().setServiceUrl(soapUrl);
                            Log.d(logTag, logTag + " sendEta: MaptripEtaService soap URL is set");
                        }
                    } catch (Throwable pe) {
                        Log.e(logTag, logTag + " etaToSoapConditional: error reading soap url from db or in setSoapURL (to update service connection): " + pe.getMessage());
                    }
                }
                try {
                    // No ETA is sent while server time is unreliable, because the timestamps would
                    // be wrong.
                    if (DbStatus.isTimeDirty()) {
                        Log.e(logTag, logTag + " system time is dirty. Do not send ETA");
                    }
                    else if (currentDestination.getEta() <= 0) {
                        Log.w(logTag, logTag + " NO eta available (no GPS at the moment?)  eta = " + currentDestination.getEta());
                    } else {

                        Log.d(logTag, logTag + " sendETA to server. IMEI/ID = " + getImei() + " tourNr = " + currentDestination.tourNr + " serial = " + currentDestination.serialNr + " eta = " + currentDestination.getEta());
                        getEtaService().sendEtaNow(getImei(), currentDestination.tourNr, currentDestination.serialNr, currentDestination.getEta(), getDbService());
                        // Stored in seconds to match the throttle check above; it is only updated
                        // after sendEtaNow returns without throwing.
                        lastEtaSentTime = DbStatus.serverTimeMillis() / 1000;
                    }
                } catch (Throwable e) {
                    Log.e(logTag, logTag + " exception on sendEtaNow: " + e.getMessage());
                }
            }

        }.start();
    }

    /**
     * Idempotent while a receiver is registered.
     */
    public void registerFinishReceiver() {
        if (finishReceiver != null) return;

        // register receiver for forced shutdown
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A true update extra forces teardown whatever the settings say.
                boolean shutdown = intent.getBooleanExtra("update", false);
                Log.w(logTag, logTag + " FINISH broadcast received. update flag (forceShutdown) = " + shutdown);

                if (shutdown) {
                    // onDestroy is called directly to release the bindings and the thread before
                    // the subclass handles onFinish.
                    onDestroy();
                    onFinish();
                } else {
                    try {
                        // When getDbService returns null, the call throws; that is caught below,
                        // so an unreadable or unbound DB also leads to onFinish.
                        if (!getDbService().getBoolean("w4n_permanent_services", false)) {
                            // non-permanent services (regular)
                            onFinish();
                        }
                    } catch (Throwable pe) {
                        // settings not readable.. just shutdown
                        onFinish();
                    }
                }
            }
        };
        try {

            // Not exported, so broadcasts from other apps never reach this receiver.
            ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter("com.dalvolio.oner.lifa.FINISH"), ContextCompat.RECEIVER_NOT_EXPORTED);
            Log.d(logTag, logTag + " finishReceiver registered");
        } catch (Throwable e) {
            Log.e(logTag, logTag + " error registering finishReceiver: " + e.getMessage());
            // Clearing the field on failure lets a later call try to register again.
            finishReceiver = null;
        }
    }

    /**
     * The setting is read once and cached, with a default of 200 m. If the read throws, 200 is
     * returned and the next call reads again. Values below 0.01 are raised, so a setting of 0
     * gives 0.01.
     */
    public float getAcceptMeters() {
        if (acceptMeters == null) {
            try {
                acceptMeters = (float) getDbService().getInt("delivery_user_dest_accept_meters", 200);
            } catch (Throwable pe) {
                Log.w(logTag, logTag + " could not read delivery_user_dest_accept_meters from settings. Using default 200 m. Error = " + pe.getMessage());
            }
        }
        final Float meters = acceptMeters;
        if (meters == null) return 200f;
        if (meters < 0.01f) acceptMeters = 0.01f;

        return acceptMeters;
    }

    public int getSerialNr() {
        return serialNr;
    }
    public String getTourNr() {
        return tourNr;
    }
    public NaviBinder getNaviBinder() {
        return naviBinder;
    }
    public NaviPosition getDestination() {
        return currentDestination;
    }

    /**
     * Milliseconds at which the pending ETA bind began, 0 when none is pending; read by the
     * watchdog in getEtaService.
     */
    private long bindStartTime = 0;

    /**
     * Created once and reused for rebinds; cleared on disconnect so a new one gets built.
     */
    public ServiceConnection dbConnection = null;

    /**
     * Creates the background thread and its handler on first use; after onDestroy both are
     * cleared, so a later call starts a new thread.
     */
    public Handler getHandler() {
        if (handler == null) {
            if (backgroundThread == null) {
                backgroundThread = new HandlerThread("NaviServiceBg");
                this.backgroundThread.start();
            }
            handler = new Handler(backgroundThread.getLooper());
        }
        return handler;
    }

    private Handler handler;


    public HandlerThread backgroundThread;

    private DBShare.DbBinder dbService = null;

    /**
     * @return null if not bound, check if null -> if null onServiceConnect will be called after successful bindService.
     */
    public DBShare.DbBinder getDbService() {

        // dbBinding keeps repeated calls from starting several binds while one is pending; until
        // onServiceConnected runs, this returns null.
        if (dbService == null && !dbBinding) {
            dbBinding = true;
            if (dbConnection == null) {
                dbConnection = new ServiceConnection() {

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        // A null binder is only logged; it is still stored, and later calls then
                        // see the DB as unbound.
                        if (service == null) {
                            Log.e(logTag, logTag + " onServiceConnected main db: service object is null!!!!");
                        }
                        dbService = (DBShare.DbBinder) service;
                        dbBinding = false;
                        if (dbService == null) {
                            Log.d(logTag, logTag + " on main db service connect: dhelp is null. way4fleet_shared_classes.jar problem?");
                        } else {
                            Log.d(logTag, logTag + " on main db service connected. dhelp seems ok..");
                        }

                        // Covers the case where the ETA service connected before the DB and its
                        // URL could not be set then.
                        if (getEtaService() != null && soapUrl == null) {
                            try {
                                soapUrl = dbService.getString("delivery_fleet_url", "https://fleet-server.example/Services/Delivery2Fleet.asmx");
                                if (soapUrl == null || soapUrl.isEmpty()) {
                                    Log.e(logTag, logTag + " Error on DB bind with updateService ready:  soap url null/empty! Kmp setting corrupt?!");
                                } else getEtaService().setServiceUrl(soapUrl);
                            } catch (Throwable pe) {
                                Log.e(logTag, logTag + " onConnect DB: error reading soap url from db or in setSoapURL (to update service connection): " + pe.getMessage());
                            }
                        }
                        try {
                            Log.d(logTag, logTag + " db tested with delivery_current_lat OK");
                            // Restores the last active destination; both a serial of 0 or more and
                            // a non-empty tour number are needed, otherwise the destination stays
                            // as it was.
                            String tourNr = dbService.getString("delivery_current_tournr", "");
                            int serialNr = dbService.getInt("delivery_current_serialnr", -1);

                            if (serialNr >= 0 && !(tourNr == null || tourNr.isEmpty())) {
                                currentDestination = NaviPosition.load(dbService, tourNr, serialNr);
                            } else {
                                Log.w(logTag, logTag + " onDbReady: no active TourNr, Serial for Navigation found. Not setting Navigation Target on startup. Wait for user navi button press");
                            }
                        } catch (Throwable e) {
                            Log.e(logTag, logTag + " onServiceConnected for dhelp: error getting Settings from recently bound db! " + e.getMessage());
                        }

                        // Runs after the restore attempt, even when reading the settings threw.
                        onDbReady();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        Log.w(logTag, logTag + " main db logoff: onServiceDisconnected");
                        // Dropping the connection too means the next getDbService builds a new one
                        // and binds again.
                        dbService = null;
                        dbConnection = null;
                        dbBinding = false;
                    }

                };
            }
            Intent dhelp = new Intent();
            dhelp.setClassName("com.dalvolio.oner.lifa", DBShare.class.getName());
            dhelp.putExtra("caller", "w4fMaptripService2");

            try {
                bindService(dhelp, dbConnection, Context.BIND_AUTO_CREATE);
                Log.w(logTag, logTag + " dhelp is null. Calling intent to start main DbService..");
            } catch (Throwable e1) {
                Log.e(logTag, logTag + " ddhelp is null. Exception on intent to bind main DbService(1):" + e1.getMessage());
                try {
                    bindService(dhelp, dbConnection, Context.BIND_AUTO_CREATE);
                } catch (Throwable e2) {
                    // The flag is cleared only when both attempts threw, so the next call retries
                    // at once.
                    dbBinding = false;
                    Log.e(logTag, logTag + " ddhelp is null. Exception2 (2nd try) on intent to bind main DbService.");
                }

            }
        }
        return dbService;
    }

    //  MaptripEtaService oder W4fEtaService..
    W4fEtaService.EtaServiceBinder etaService = null;

    /**
     * ensure gps is bound.
     */
    public void ensureGpsBound() {
        // Binds only when no binder exists yet, from any instance, and no bind is pending.
        if (gpsBinder == null && !gpsBinding) bindGpsService();
    }

    public void bindGpsService() {

        if (!gpsBinding && gpsBinder==null) {
            gpsConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder service) {
                    gpsBinder = (GpsService.GpsBinder) service;
                    gpsBinding = false;
                    Log.d(logTag, logTag + " GPS onServiceConnect");
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    gpsBinding = false;
                    gpsBinder = null;
                    gpsConnection=null;
                }
            };
            // Set before bindService so that a re-entrant call during binding doesn't start a
            // second bind.
            gpsBinding = true;
            Intent gpsIntent = new Intent();
            gpsIntent.setClassName("com.dalvolio.oner.lifa",GpsService.class.getName());
            gpsIntent.putExtra("caller", "w4fMaptripService");
            try {
                bindService(gpsIntent, gpsConnection, Context.BIND_AUTO_CREATE);
            } catch (Throwable e) {
                Log.e(logTag, logTag + " exception on bindService GPS: " + e.getMessage());
            }
        }
    }  // end: bind GPS

    /**
     * called after the main db service got connected
     */
    public abstract void onDbReady();

    /**
     * called when a FINISH broadcast ends the service
     */
    public abstract void onFinish();

    /**
     * Called after currentDestination has been set; startNavigationToPosition passes its boolean
     * back to the caller.
     */
    public abstract boolean startRouting(boolean flagreset);
    public abstract void stopRouting();
    public abstract void onNavigationStopped();


    public void onRestartInterface(String tournr, int serial) {}

    public void onSettingChanged(boolean enabled) {}

    /**
     * Only stores the flag; subclasses decide how to act on it.
     */
    public void setRoutingEnabled(boolean routingEnabled) {
        this.routingEnabled = routingEnabled;
    }

    /** the app's own GPS gives way while the navigation app routes */
    public void setGpsEnabled(boolean enabled) {
        // Hands the switch on to GpsService together with the current log tag.
        GpsService.switchGps(this, enabled, logTag);
    }

    /** the navigation app starts or ends a route computation; routingInProgress stays the caller's */
    public void onRoutingFlagChanged(boolean routing) {}

    /**
     * Logged at warn level so that changes of the flag stand out in the log.
     */
    public void setRoutingInProgress(boolean inProgress) {
        Log.w(logTag, logTag + " setRoutingInProgress " + inProgress);
        routingInProgress = inProgress;
    }

    /**
     * Null or empty tags are ignored; because the field is static, the new tag also applies to the
     * static helpers and every other instance.
     */
    public void setLogTag(String tag) {
        if (tag != null && !tag.isEmpty()) {
            logTag = tag;
            Log.d("w4f2:w4fToNaviService", "w4f2:w4fToNaviService got tagged to " + logTag);
        }
    }

    /**
     * Inner class, so every call acts on the owning service's fields and hooks.
     */
    public class NaviBinder extends Binder {
        public void relaunchNavigation(String tournr, int serial) {
            onRelaunchNavigation(tournr, serial);
        }

        public NaviPosition getDestination() {
            return W4fToNaviService.this.getDestination();
        }
        /**
         * Stores the tour and serial, clears routingInProgress, and only then calls the subclass
         * hook, so the hook sees the new values.
         */
        public void restartInterface(String tourNr, int serialNr) {

            Log.d(logTag, logTag + " restartInterface (base) called: remember tourNr, position to recompute after reset and call restartInterfaceExt");
            W4fToNaviService.this.tourNr = tourNr;
            W4fToNaviService.this.serialNr = serialNr;
            // force to disable further updates
            routingInProgress = false;

            onRestartInterface(tourNr, serialNr);
        }

        /**
         * Throws on a null position. While the DB is not bound it returns without changing the
         * destination, and the getDbService call starts the bind.
         */
        public void startNavigation(NaviPosition baggedPos, boolean flagreset) {
            if (baggedPos == null) throw new NullPointerException("baggedPos not set");
            if (getDbService() == null) {
                Log.d(logTag, logTag + " startNavigation: db not ready yet. Try again");
                return;
            }
            currentDestination = baggedPos;
            startRouting(flagreset);
        }


        /**
         * loads the position from the db and starts routing to it.
         */
        public boolean startNavigationToPosition(String tournr, int serialnr, boolean flagreset) {

            Log.d(logTag, logTag + " startNavigationToPosition is called with tourNr = " + tournr + " serial = " + serialnr);
            
            if (getDbService() == null) {
                Log.d(logTag, logTag + " startNavigationToPosition: db not ready yet. Try again");
                return false;
            }
            
            // A failed load overwrites the destination with null, so a stale target is not kept
            // and ETA uploads stop.
            currentDestination = NaviPosition.load(getDbService(), tournr, serialnr);
            
            if (currentDestination == null) {
                Log.e(logTag, logTag + " no positionbag could be loaded for Tour " + tournr + " serial " + serialnr);
                return false;
            }

            navigationStarted=true;
            boolean ret= startRouting(flagreset);
            Log.w(logTag, logTag + " startNavigationToPositionExt returned "+ret);

            return ret;
        }

        /**
         * Clears the navigation coordinates on the destination but keeps the destination itself;
         * any exception from stopRouting is logged and swallowed.
         */
        public void stopNavigation() {
            try {
                if (currentDestination != null) {
                    currentDestination.currentNaviLongitude = 0;
                    currentDestination.currentNaviLatitude = 0;
                    Log.w(logTag, logTag + " stopNavigation: reset currentPosition.currentNaviLongitude/Latitude");
                }
                else {
                    Log.w(logTag, logTag + " stopNavigation: no currentPosition set by w4f..");
                }
                stopRouting();
            } catch (Throwable e) {
                Log.e(logTag, logTag + " error on stopNavigation. Should not matter! " + e.getMessage());
            }
        }  // stopNavigation

        /**
         * Delegates straight to the subclass's onNavigationStopped hook.
         */
        public void resumeNavigation() {
            onNavigationStopped();

        }
    }

    /**
     * Null is accepted and only logged; a null destination then turns off ETA uploads in
     * sendEtaConditional.
     */
    public void setCurrentDestination(NaviPosition n) {
        if (n == null) {
            Log.e(logTag, logTag + " setCurrentDestination sets destination to null!");
        } else {
            Log.w(logTag, logTag + " setCurrentDestination sets destination to Tour = " + n.tourNr + " Serial = " + n.serialNr);
        }
        this.currentDestination = n;
    }

    /**
     * True while a DB bind is pending; set and cleared in getDbService and its connection
     * callbacks.
     */
    private boolean dbBinding = false;

}
