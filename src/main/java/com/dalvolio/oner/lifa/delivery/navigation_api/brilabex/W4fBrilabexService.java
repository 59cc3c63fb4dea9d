/*
 * Connects the delivery app to the external Brilabex navigation app and feeds route progress back
 * into it. The first onBind sets up the GPS, database, ETA service and finish receiver, then
 * initApi binds to the Brilabex remote API, whose callback maintains apiInitialized and
 * apiConnected and reacts to numeric event codes. startRouting turns getDestination() into a
 * com.brilabex.aura URL intent and launches it. Failures go to onFailedAddress, which schedules a
 * delayed retry on the main looper and, after three counted failures, marks the destination's
 * coordinates as failed. A single-thread scheduled executor repeatedly runs computeRouteStatus,
 * which reads Brilabex's route status, updates the destination's coordinates and remaining time
 * and distance, and broadcasts status to the visible UI. The flags and the cyclic executor fields
 * are read and written from the API callback, the main looper and the executor thread.
 */
package com.dalvolio.oner.lifa.delivery.navigation_api.brilabex;

import navihelper.AddressFormatter;
import navihelper.CallbackHelper;
import navihelper.NavigationHelper;
import navihelper.TruckOptionsHelper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.brilabex.sdk.remoteapi.Api;
import com.brilabex.sdk.remoteapi.ApiCallback;
import com.brilabex.sdk.remoteapi.ApiNavigation;
import com.brilabex.sdk.remoteapi.ApiOptions;
import com.brilabex.sdk.remoteapi.exception.GeneralException;
import com.brilabex.sdk.remoteapi.model.NaviVersion;
import com.brilabex.sdk.remoteapi.model.Options;
import com.dalvolio.oner.lifa.MainActivity;
import com.dalvolio.oner.lifa.delivery.navigation_api.W4fToNaviService;
import com.dalvolio.oner.lifa.delivery.shared.DBTourposition;
import com.dalvolio.oner.lifa.delivery.shared.DeliveryNaviListener;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import tourdata.DeliveryState;

import navi.NaviPosition;

import geo.GeoUtils;

public class W4fBrilabexService extends W4fToNaviService {

    public static final String mainActivityName3 =  MainActivity.class.getName();
    private static final String TAG=  "w4f2:BrilabexService";

    public W4fBrilabexService() {
    }

    private final long apiTimeoutMs = 10000;
    private final boolean truckModeEnabled = false;
    private final boolean navigationActive = false;

    public boolean navigationStarted2 = false;
    public boolean autoRestart = true;
    private final boolean unusedFlagBrilabex = false;

    public static long routeTimeoutSec = 120;
    public static long cyclicCheckPeriodSec = 30 * 60;
    public static int routeRetryLimit = 19;
    public static int invalidCoordinate = 99999;
    public static boolean debugLogging = false;

    private final NavigationHelper navigationHelper = null;
    private final CallbackHelper callbackHelper = null;
    /**
     * Created lazily by startCyclicCheck. It is set back to null after shutdown by events 1100 and
     * 1101, by computeRouteStatus and by onDestroy, so the next startCyclicCheck builds a fresh
     * executor instead of scheduling on one that would reject the task.
     */
    ScheduledExecutorService cyclicExecutor = null;
    /**
     * Holds the Thread object handed to the executor purely as a Runnable; within this class it is
     * only passed to scheduleWithFixedDelay, never started on its own.
     */
    private Thread cyclicThread = null;
    /**
     * Handle of the scheduled computeRouteStatus task. startCyclicCheck schedules a new task only
     * when this is null, cancelled or done, which keeps two polling tasks from being scheduled
     * side by side.
     */
    ScheduledFuture cyclicFuture = null;

    /**
     * Address string that computeRouteStatus compares, after trimming, against the comma-joined
     * country, city or ZIP, street and house number of the selected tour position. startRouting
     * resets it to null before each launch.
     */
    String navigationAddress = null;
    /**
     * Picks ZIP code instead of city as the second field of the address string that
     * computeRouteStatus builds for that comparison.
     */
    boolean useZipCode = false;

    /**
     * Null means the one-time setup in onBind has not run yet; it becomes true after that setup,
     * and onRestartInterface sets it back to null.
     */
    private Boolean firstBindDone = null;
    private final String lastCaller = null;
    boolean navigationRunning = false;

    public long  lastCheckTime = 0;
    private final int errorCount = 0;

    private final boolean wasConnected = false;

    /**
     * Number of counted launch failures in onFailedAddress; below 3 a retry is scheduled, at 3 or
     * more the destination is marked failed instead. Within this class it is reset only by event
     * 1105.
     */
    public int failedAddressCount=0;

    @Override
    public void onDbReady()  {

    }

    @Override
    public void onFinish() {

    }

    /**
     * Neither why nor milliSecs is read; the restart happens at once. Because apiInitialized is
     * cleared first, the onBind(null) that follows runs the full first-bind setup again, including
     * initApi, which then calls Api.init and connect.
     */
    @Override
    public void onRestartInterface(String why, int milliSecs) {
        apiInitialized = false;  //->we need a new connection/bind to restart work
        firstBindDone = null;     //forces the full start on the next bind
        onBind(null);  //restart whole thing
    }

    /**
     * Returns true only when a launch intent was built and started. It returns false when there is
     * no destination, when no intent could be built (for example neither Brilabex app is
     * installed), or when launching threw. The manual flag is not read.
     */
    @Override
    public boolean startRouting(boolean manual) {


        // A missing destination returns at once without calling onFailedAddress, so no retry is
        // scheduled for it.
        if (getDestination() == null) {
            Log.e(TAG, TAG+" startNavigationToPositionExt: no CurrentDestination!!!! Cannot navigate to null.");
            return false;
        }

        try {
            navigationAddress = null;

            Intent startBrilabex = buildIntentFromDestination(this, getDestination());
            if (startBrilabex != null) {
                // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called from a service
                // context, not from an Activity, and Android refuses such a launch without it.
                startBrilabex.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startBrilabex);
                Log.d(TAG, TAG + " startNavigationToPositionExt: started Navigation via custom url intent");
                return true;
            } else {
                Log.e(TAG, TAG + " getLaunchIntentWithNavigation returned null for current Dest!");
                onFailedAddress(); //Counts the tries and marks the destination as failed after 3 tries
            }
        } catch (Exception e) {
            Log.e(TAG, TAG + " startNavigation (lat/lon) Ex: " + e.getMessage(), e);
            onFailedAddress();
        }

        // A failed launch also starts the API connection when it is missing. onServiceConnected
        // then calls startRouting again only if the inherited navigationStarted flag is set.
        if (!apiInitialized) {
            Log.d(TAG, TAG + " startNavigationToPositionExt: not init. startInit now.");
            initApi();
        }
        return false;
    }


    /**
     * Stops guidance only through the remote API and only when the API is already initialized. A
     * GeneralException from the call is logged, not rethrown, so callers never see a failure here.
     */
    @Override
    public void stopRouting() {

        try {
            if (apiInitialized)  {
                Log.d(TAG, TAG + " stopNavigationExt: ApiNavigation.stopNavigation is called");
                ApiNavigation.stopNavigation(10);
            }
            else {
                Log.d(TAG, TAG + " stopNavigationExt: not init.. do NOT init just to stop working, that would be stupid..");
            }
        } catch (GeneralException e) {
            Log.e(TAG, TAG + " error on stopNavigation: " + e.getMessage());
        }
    }

    /**
     * Calls this class's onDestroy directly, which only shuts down the cyclic route status
     * polling; the call by itself does not stop the service.
     */
    @Override
    public void onNavigationStopped()  {
        onDestroy();
    }


    /**
     * Runs on event 1010 and again in onServiceConnected, so it may run twice per connection.
     * Comparing the stored "Brilabex: <version>" value keeps navi_updated from being set on the
     * second run. Each of the two blocks has its own catch, so a failure while reading the app
     * version does not prevent the map version from being read.
     */
    void readBrilabexVersions() {
        try {
            NaviVersion ver = Api.getApplicationVersion(10000);
            String deviceID = Api.getUniqueDeviceId(10000);
            String oldVersion = getDbService().getStringSetting("navi_version", null);
            // Stored as "Brilabex: <version>". When the value differs, navi_updated is set so a
            // version change is reported once.
            if (oldVersion != null && oldVersion.equals("Brilabex: " + ver.getVersion())){
                Log.d(TAG, TAG+" brilabex started/api init. Version unchanged = " + ver.getVersion() + " ; Build = " + ver.getBuild() + " Device = " + deviceID);
            } else {
                getDbService().setStringSetting("navi_version", "Brilabex: " + ver.getVersion());
                getDbService().setBooleanSetting("navi_updated", true);
                Log.d(TAG, TAG+" brilabex started/api init. Version changed to = " + ver.getVersion() + " ; Build = " + ver.getBuild() + " Device = " + deviceID);
                // The device id is written only on the version-changed path, so an unchanged
                // version leaves the stored navi_device_id as it was.
                if (deviceID!=null && !deviceID.isEmpty()) {
                    getDbService().setStringSetting("navi_device_id", "BrilabexDevice: " + deviceID);
                }else{
                    Log.w(TAG, TAG+" Brilabex started / api init. Unable to read UniqueDeviceId! (returned empty)");
                    // An empty device id is stored to overwrite any id read from an earlier Brilabex
                    // install.
                    getDbService().setStringSetting("navi_device_id", "");       //clears the stored id
                }
            }

        } catch (Throwable e) {
            Log.e(TAG, TAG +" error getting brilabex Version or save it to our DB: " + e.getMessage());
        }
        try {
            // Asks for the map version of the ISO alpha-3 country "DEU". A null or empty answer
            // only logs a warning and leaves the stored navi_map_version unchanged.
            String version = Api.getMapVersion("DEU", 4000);
            if (version!=null && !version.isEmpty()) {
                getDbService().setStringSetting("navi_map_version", version);
                Log.d(TAG, TAG+" brilabex started. MAP Version = " + version );
            }
            else  {
                Log.w(TAG, TAG+" no cygic map version for ISO DE");
            }
        } catch (Throwable e) {
            Log.e(TAG, TAG+" error getting brilabex Map Version (DE) or save it to our DB: ", e);
        }
    }

    /**
     * True from onServiceConnected until onServiceDisconnected, event 1100 or onRestartInterface.
     * It gates initApi, stopRouting, the init step in startRouting, and the self-termination in
     * computeRouteStatus.
     */
    private boolean apiInitialized = false;
    /**
     * Set by event 1010 and cleared by event 1100.
     */
    private boolean apiConnected = false;

    /**
     * Binds to the Brilabex Fleet service by package and service class name, passing the single
     * shared callback, and then connects. Completion is reported asynchronously through
     * onServiceConnected, not by this method.
     */
    public void initApi() {
        if (!apiInitialized) {
            Api.init(this, "com.brilabex.fleet","com.brilabex.fleet.BrilabexService", getApiCallback());
            Api.getInstance().connect();
        }
    }


    /**
     * Built once by getApiCallback and reused, so every Api.init call after a restart receives the
     * same callback object and the same handling of events.
     */
    ApiCallback apiCallback = null;
    private ApiCallback getApiCallback() {
        if (apiCallback==null) {
            apiCallback = new ApiCallback() {
                @Override
                public void onEvent(int i, String s) {
                    Log.d(TAG, TAG + " api callback onEvent: " + i + " data:" + s);
                    switch (i) {
                        case 1105: //restarts the cyclic route status check
                            // Gives a new navigation round a fresh set of three launch retries
                            // before its destination can be marked failed.
                            failedAddressCount = 0;
                            startCyclicCheck();
                            break;
                        // Cancels the polling task, shuts down the executor and clears the
                        // destination. Unlike 1100 it leaves the connection flags and the
                        // cancelled cyclicFuture in place; a cancelled future still lets
                        // startCyclicCheck schedule again later.
                        case 1101:
                            if (cyclicFuture != null)
                                cyclicFuture.cancel(true);
                            if (cyclicExecutor != null) {
                                cyclicExecutor.shutdown();
                                cyclicExecutor = null;
                            }
                            setCurrentDestination(null);
                            break;
                        // On Brilabex app exit, all connection state is dropped, so the next start or
                        // restart runs initApi again.
                        case 1100: //app exit

                            apiConnected = false;
                            apiInitialized = false;
                            navigationStarted = false;
                            // The executor is shut down here only when a future exists; with no
                            // scheduled task, cyclicExecutor keeps its value.
                            if (cyclicFuture != null) {
                                cyclicFuture.cancel(true);
                                cyclicFuture = null;
                                if (cyclicExecutor!=null)
                                    cyclicExecutor.shutdown();
                                cyclicExecutor = null;
                                cyclicThread = null;
                            }
                            Log.w(TAG, TAG + " on App Exit: cyclic eta/destination check terminated.");
                            setCurrentDestination(null);
                            break;
                        // Runs the same version read and truck option update as
                        // onServiceConnected, so both paths leave Brilabex with the truck options
                        // taken from the app database.
                        case 1010:  //api connected
                            apiConnected = true;
                            readBrilabexVersions();
                            applyTruckOptions();
                            break;
                        default:
                            Log.w(TAG, TAG + " onEvent: unhandled event code = " + i);
                            break;
                    }
                }

                @Override
                public void onServiceConnected() {
                    // Marks the API as usable before the calls below, which need a bound service.
                    apiInitialized = true;
                    Log.d(TAG, TAG+" api callback onServiceConnected");

                    readBrilabexVersions();
                    applyTruckOptions();

                    // Resumes a navigation that was requested while Brilabex was still unconnected.
                    if (navigationStarted) {
                        Log.d(TAG, TAG+" start navigation after connect to brilabex..");
                        startRouting(false);
                    }
                }

                @Override
                public void onServiceDisconnected() {
                    // Only apiInitialized is cleared here. A running polling task notices the flag
                    // on its next run and shuts down its own executor.
                    apiInitialized = false;
                    Log.d(TAG, TAG+" api callback onServiceDisconnected");
                }
            };
        }
        return apiCallback;
    }

    /**
     * Builds a VIEW intent on the com.brilabex.aura scheme whose payload is the back_button
     * command and this app's package name, separated by '|'.
     */
    public static Intent createBackButtonIntent() {
        Log.d(TAG, TAG+" creating brilabex start intent action view with url=com.brilabex.aura://back_button|com.dalvolio.oner.lifa");
        return new Intent(Intent.ACTION_VIEW, Uri.parse("com.brilabex.aura://back_button|com.dalvolio.oner.lifa"));
    }

    /**
     * Returns whatever the inherited getLaunchIntent yields for the Brilabex truck package, with
     * no check of its own.
     */
    public static Intent createTruckStartIntent(Context context) {
        Log.d(TAG, TAG+" brilabex truck: try to find start intent for package com.brilabex.truck");
        Intent i = getLaunchIntent(context, "com.brilabex.truck");
        return i;
    }



    public static  Intent buildIntentFromTourposition(Context context, DBTourposition position) {
        if (position != null) {
            // Either Brilabex Fleet or Brilabex Truck can handle the com.brilabex.aura scheme. With neither
            // installed, null is returned and the caller counts it as a failed address.
            if (isBrilabexFleetInstalled(context) || isBrilabexTruckInstalled(context)) {
                StringBuilder sb = new StringBuilder("com.brilabex.aura://");

                // Coordinates are used when |lat| + |lon| exceeds 0.1. A position at or near 0/0
                // counts as having no coordinates and falls back to the address form.
                if (Math.abs(position.Latitude) + Math.abs(position.Longitude) > 0.1f) {
                    if (position.Name1!=null && !position.Name1.isEmpty()) {
                        // Brilabex's URL scheme expects longitude before latitude, and fields are
                        // separated by '|'.
                        sb.append("coordinateaddr|").append(position.Longitude).append('|').append(position.Latitude).append('|').append(position.Name1);
                    }
                    else {
                        sb.append("coordinate|").append(position.Longitude).append('|').append(position.Latitude);
                    }
                } else {
                    String countryCode = position.Country;
                    // Null, empty, "D" and any case of "De" or "Deu" become "Deutschland"; every
                    // other country value is passed through unchanged.
                    if (countryCode==null || countryCode.isEmpty() || countryCode.equals("D") || countryCode.equalsIgnoreCase("De") || countryCode.equalsIgnoreCase("Deu")) {
                        countryCode = "Deutschland";
                    }

                    // When splitStreet yields a second, non-empty part, it is sent as the house
                    // number field; otherwise "1" is sent, keeping the same number of '|' fields
                    // in the URL.
                    String data[] = GeoUtils.splitStreet(position.Street);
                    sb.append("address|").append(countryCode).append('|').append(position.City).append('|').append(position.ZIPcode).append('|').append(data[0]);
                    if (data.length == 2 && data[1] != null && !data[1].isEmpty())
                        sb.append('|').append(data[1]);
                    else sb.append("|1");
                }

                // The "drive" suffix asks Brilabex to start route guidance, not just show the point.
                sb.append("|drive");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));

                return intent;
            }
            Log.e(TAG, TAG + " getLaunchIntentWithNavigation: no brilabex fleet nor truck installed!");
            return null;
        }
        Log.w(TAG, TAG+" getLaunchIntentWithNavigation: no pos so no destination. Return null");
        return null;
    }


    public static  Intent buildIntentFromDestination(Context context, NaviPosition position) {
        if (position != null) {
            if (isBrilabexFleetInstalled(context) || isBrilabexTruckInstalled(context)) {
                StringBuilder sb = new StringBuilder("com.brilabex.aura://");

                if (position.hasCoordinates()) {
                    if (position.name != null && !position.name.isEmpty()) {
                        sb.append("coordinateaddr|").append(position.longitude).append('|').append(position.latitude).append('|').append(position.name);
                    } else {
                        sb.append("coordinate|").append(position.longitude).append('|').append(position.latitude);
                    }
                } else {
                    String countryCode = position.country;
                    if (countryCode == null || countryCode.isEmpty() || countryCode.equals("D") || countryCode.equalsIgnoreCase("De") || countryCode.equalsIgnoreCase("Deu")) {
                        countryCode = "Deutschland";
                    }

                    sb.append("address|").append(countryCode).append('|').append(position.city).append('|').append(position.zipCode).append('|').append(position.street);
                    if (position.houseNr != null && !position.houseNr.isEmpty())
                        sb.append('|').append(position.houseNr);
                    else sb.append("|1");
                }

                sb.append("|drive");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
                return intent;
            }
            Log.e(TAG, TAG + " getLaunchIntentWithNavigation: no brilabex fleet nor truck installed!");
            return null;
        }
        Log.w(TAG, TAG+" getLaunchIntentWithNavigation: no pos so no destination. Return null");
        return null;
    }
    /**
     * getApplicationInfo throws NameNotFoundException when the package is absent, which maps to
     * false. Any other Throwable also yields false, so callers never get an exception from this
     * check. It logs on every call, and both intent builders call it on each build.
     */
    public static boolean isBrilabexFleetInstalled(Context context) {
        try {
            context.getPackageManager().getApplicationInfo("com.brilabex.fleet", 0);
            Log.d(TAG, TAG + " Brilabex fleet with ada is installed");
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.w(TAG, TAG + " Brilabex fleet NOT installed");
            return false;
        }
        catch (Throwable t) {
            Log.e(TAG, TAG + " error on issygicTruckInstalled. Assume false. Error: " + t.getMessage());
            return false;
        }
    }
    /**
     * Same check as isBrilabexFleetInstalled, for the truck package; either check passing is
     * enough for the intent builders.
     */
    public static boolean isBrilabexTruckInstalled(Context context) {
        try {
            context.getPackageManager().getApplicationInfo("com.brilabex.truck", 0);
            Log.d(TAG, TAG + " Brilabex caravan/truck is installed");
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.w(TAG, TAG + " Brilabex caravan/truck NOT installed");
            return false;
        }
        catch (Throwable t) {
            Log.e(TAG, TAG + " error on issygicTruckInstalled. Assume false. Error: " + t.getMessage());
            return false;
        }
    }


    /**
     * Reads the current Brilabex options as JSON, parses them into Options with Gson, and lets
     * TruckOptionsHelper fill in values from the app database before writing them back. Any
     * Throwable is logged and swallowed, so the connect handling that calls this method carries
     * on.
     */
    void applyTruckOptions()
    {
        try {
        String json = ApiOptions.getApplicationOptions(5000);
        if (json==null || json.isEmpty()) {
            Log.w(TAG, TAG+" brilabex started: get (current) options failed: so unable to set truck options by kmp values");
        } else {
            Options options = new Gson().fromJson(json, Options.class);
            Options newoptions = TruckOptionsHelper.applyKmpOptions(getDbService(), options);
            // Options are written back only when truck attributes are on and there is a positive
            // length or total weight. This avoids pushing empty truck data to Brilabex.
            if (newoptions!=null && newoptions.bUseTruckAtt == 1 && (newoptions.nTruckLenght > 0 || newoptions.nTruckWeightTotal > 0)) {
                ApiOptions.changeApplicationOptions(newoptions, 10000);
                Log.d(TAG, TAG + " brilabex started: set Truck size and weight options by KMP success");
            }  else {
                Log.w(TAG, TAG + " brilabex started: no kmp truck size ");
            }
        }
        } catch (Throwable e) {
            Log.e(TAG, TAG + " brilabex started. Error on setting truck options by KMP values: " + e.getMessage());
        }
    }

    /**
     * Non-null while a delayed retry is queued; onFailedAddress uses it as a guard so that only
     * one retry is pending at a time.
     */
    Runnable retryRunnable = null;

    /**
     * While failedAddressCount is below 3, each accepted call raises it by one and queues
     * startRouting(false) for 2000 ms later. For example, counts 0, 1 and 2 each queue a retry,
     * and the next call, seeing 3, goes to the marking branch. Calls made while a retry is still
     * queued are dropped without counting.
     */
    public void onFailedAddress() {
        if (failedAddressCount<3) {
            if (retryRunnable!=null) {
                Log.v(TAG, TAG + " onFailedAddress has been called before wait to try again has ended. Call is ignored!");
                return;
            }

            failedAddressCount++;  //maximum of 3 retries
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    // startRouting runs before retryRunnable is cleared, so the guard is still set
                    // while this retry's own startRouting is running.
                    startRouting(false);
                    retryRunnable = null;
                }
            };

            // A Handler on the main looper makes the retried startRouting, and the startActivity
            // inside it, run on the main thread whatever thread reported the failure.
            Handler handler= new Handler(Looper.getMainLooper());
                //startRouting starts an init if required
                handler.postDelayed(retryRunnable,2000);
            }
        else {

            if (getDestination() == null) {
                Log.e(TAG, TAG + " onFailedAddress: no currentDest! How could navi be started?!");
                return;
            }
            // Only coordinate-based destinations are marked as failed; the double coordinates are
            // narrowed to float for markFailed.
            if (getDestination().hasCoordinates()) {
                Log.e(TAG, TAG + " onFailedAddress: navigation failed 3 times in a row. Set coordinates as failed.");
                getDestination().markFailed(getDbService(), (float) getDestination().latitude, (float) getDestination().longitude);
            } else {
                Log.e(TAG, TAG + " onFailedAddress: navigation failed 3 times in a row. Failed Address saving not implemented.");
            }
        }
    }



    /**
     * computeRouteStatus runs at once and then again 3330 ms after each run ends; 3 × 3330 = 9990
     * ms gives roughly three runs every 10 seconds. A new task is scheduled only when no live
     * future exists.
     */
    public void startCyclicCheck() {
        if (cyclicFuture==null || cyclicFuture.isCancelled() || cyclicFuture.isDone()) {
            if (cyclicExecutor==null)
                cyclicExecutor = Executors.newSingleThreadScheduledExecutor();
            cyclicThread = new Thread(){
                @Override
                public void run() {
                    computeRouteStatus();
                }
            };
            try {
                // scheduleWithFixedDelay throws when the executor has already been shut down; the
                // catch logs this and nulls the future, so the next startCyclicCheck tries again.
                cyclicFuture = cyclicExecutor.scheduleWithFixedDelay(cyclicThread, 0, 3330, TimeUnit.MILLISECONDS);
            } catch (Exception e){
                Log.e(TAG, TAG + " error at scheduleWithFixedDelay checkDestCoordinates: " + e.getMessage());
                cyclicFuture = null;
            }
            Log.d(TAG, TAG + " startCyclicCheckDestination: scheduled computeRouteStatus to run 3x in 10 Sec");
        }
    }

    /**
     * not multithreadsafe
     */
    private void computeRouteStatus() {

       // Tears down the polling when the API is no longer initialized, so the executor schedules
       // no further runs of this method.
       if (!apiInitialized) {
            Log.w(TAG, TAG+" computeRouteStatus: api disconnected. Terminate self. ");
            try {
                if (cyclicFuture != null) {
                    if (cyclicExecutor != null)
                        cyclicExecutor.shutdown();
                    cyclicExecutor = null;
                    cyclicFuture.cancel(true);
                    cyclicFuture = null;
                    cyclicThread = null;
                }
            } catch (Throwable t) {
                Log.d(TAG, TAG + " computeRouteStatus: error cancelling cyclichCheckDestinationCoordinates: " + t.getMessage());
            }
         }

        try {
           // The reply is JSON; a null or malformed string makes the JSONObject constructor throw,
           // and the outer catch ends this run.
           String routeStatusJson = ApiNavigation.getRouteStatus(900);
            JSONObject json = new JSONObject(routeStatusJson);

            String numUnvisited = json.getString("numUnvisited");
            Log.d(TAG, TAG + " computeRouteStatus: unvisited waypoints: " + numUnvisited);


            // "0" means there is nothing to report. For any other count, each waypoint whose
            // status is not "visited" is processed in turn, so with several such waypoints the
            // last one in the array decides the destination coordinates and ETA.
            if (numUnvisited.equals("0")) {
                Log.w(TAG, TAG + " kein Ziel (oder schon angekommen) kein ETA");
            } else {
                if (!numUnvisited.equals("1")) {
                    Log.w(TAG, TAG + " multiple unvisited waypoints are not supported. Getting ETA of first!");
                }

                JSONArray jarray = json.getJSONArray("waypoints");
                JSONObject object, realtimeStatus = null;
                int distanceRemaining = -1;
                int timeRemaining = -1;

                for (int a = 0; a < jarray.length(); a++) {
                    object = jarray.getJSONObject(a);
                    String wayPID = object.getString("waypointId");
                    realtimeStatus = object.getJSONObject("realtimeStatus");
                    String status = realtimeStatus.getString("status");
                    Log.d(TAG, TAG + " realtime status = " + status);
                    if (!status.equals("visited")) {
                        int lat = object.getInt("lat");
                        int lon = object.getInt("lon");
                        // Brilabex sends lat and lon as integers scaled by 100000. For example, lat
                        // 4812345 gives 48.12345 degrees.
                        double brilabex_lat = (double) lat / 100000;
                        double brilabex_lon = (double) lon / 100000;
                        // The 0.001 threshold keeps a 0/0 reply from overwriting the destination's
                        // coordinates.
                        if (Math.abs(brilabex_lat) + Math.abs(brilabex_lon) > 0.001 && getDestination() != null)
                            getDestination().updateCoordinates(getDbService(), brilabex_lat, brilabex_lon);

                        //no destination set yet: try to match the brilabex destination with the selected delivery position
                        if (getDestination() == null && getAcceptMeters() > 0) {
                            DBTourposition pos = null;
                            pos = DeliveryState.getSelectedPosition();
                            if (pos == null) {
                                Log.d(TAG, TAG + " getDestinationCoordinateResult cannot check destination. Not set in w4f DestinationList (or DestinationList not running)");
                            } else {
                                Log.d(TAG, TAG + " getDestinationCoordinateResult tournr and serial NOT set.. check if location is near w4f current selected position");
                                // Takes the distance check when navigationAddress is null and the
                                // longitude is non-zero, or whenever the latitude is non-zero. For
                                // example, navigationAddress set, Latitude 0 and Longitude 5 go to
                                // the address comparison below instead.
                                if ((navigationAddress == null && pos.Longitude != 0) || pos.Latitude != 0) {
                                    Location current = GeoUtils.toLocation(brilabex_lat, brilabex_lon);
                                    Location toTP = GeoUtils.toLocation(pos.Latitude, pos.Longitude);
                                    float distanceMeters = current.distanceTo(toTP);

                                    // Brilabex's destination is adopted as the selected tour position
                                    // only when it lies within the acceptance radius in meters.
                                    if (distanceMeters < getAcceptMeters()) {
                                        Log.e(TAG, TAG + " getDestinationCoordinateResult no TourNr set. Current brilabex destination is only" + distanceMeters + "m away from current delivery position.");
                                        if (pos.TourNr==null || pos.TourNr.isEmpty()) {
                                            Log.e(TAG, TAG + " getDestinationCoordinateResult: no TourNr in DestinationList current destination!");
                                        } else {
                                            Log.e(TAG, TAG + " getDestinationCoordinateResult set currentDestTourNr =" + pos.TourNr + " currentDestSerialNr = " + pos.SerialNr);


                                            String street[] = GeoUtils.splitStreet(pos.Street);
                                            if (street == null) {
                                                Log.w(TAG, TAG + " getDestinationCoordinateResult: cannot split into street and house no: " + pos.Street + ". Lets hope coordinates are supplied!");

                                            } else {
                                                // Spaces are removed from the house number part, so
                                                // "12 a" is stored as "12a".
                                                setCurrentDestination(new NaviPosition(pos.TourNr, pos.SerialNr, pos.Latitude, pos.Longitude, pos.Country, pos.City, pos.ZIPcode, street[0], street[1].replace(" ", "")));
                                            }
                                        }
                                    }
                                } else {
                                    //navigation by address: compare the address with the selected position
                                    String strippedAddress = null;
                                    if (navigationAddress!=null && !navigationAddress.isEmpty()) {
                                        String isoCountry = pos.Country;  //falls back to the alpha3 code
                                        if (isoCountry!=null && !isoCountry.isEmpty())
                                            isoCountry = AddressFormatter.toAlpha3(isoCountry);
                                        else isoCountry = "DEU";
                                        if (isoCountry==null){
                                            Log.e(TAG, TAG+" EuroHelper.getAlpha3Country did not find country = "+ pos.Country );
                                            // continue skips the rest of the work for this
                                            // waypoint, including reading distanceRemaining and
                                            // timeRemaining, so no ETA is published for it in this
                                            // run.
                                            continue;
                                        } else {
                                            //pos.Street is the complete address including the house number
                                            String[] splitted = GeoUtils.splitStreet(pos.Street);
                                            if (splitted == null) {
                                                Log.e(TAG, TAG+" no TourNr set.. address compare to current delivery destiation not possible: could not devide street from housNr in "+ pos.Street);
                                                continue;
                                            }else {
                                                // Example: empty pos.Country gives "DEU", and with
                                                // useZipCode false, city "Bonn" and a split of
                                                // "Ring" and "5", the result is "DEU,Bonn,Ring,5".
                                                if (useZipCode)
                                                    strippedAddress = isoCountry + "," + pos.ZIPcode + "," + splitted[0] + "," + splitted[1];
                                                else
                                                    strippedAddress = isoCountry + "," + pos.City + "," + splitted[0] + "," + splitted[1];
                                                if (strippedAddress.trim().equals(navigationAddress.trim())) {
                                                    // An address match with no destination set adopts
                                                    // the tour position, loaded by tour and serial
                                                    // number, as the current destination.
                                                    if (getDestination()==null) {
                                                        Log.e(TAG, TAG + " computeRouteStatus OK: no getCurrentDestination() despite navigationByAddress string alread set?! reset currentPos");
                                                        NaviPosition navPos = NaviPosition.of(getDbService(), pos.TourNr, pos.SerialNr);
                                                        setCurrentDestination(navPos);
                                                    }
                                                    // Sets the coordinate fields directly instead of
                                                    // calling updateCoordinates as the earlier step
                                                    // does, and only when the reply is not 0/0.
                                                    if (Math.abs(brilabex_lat) + Math.abs(brilabex_lon) > 0.001) {
                                                        //then update position
                                                        getDestination().latitude = brilabex_lat; getDestination().longitude = brilabex_lon;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                        }

                        // getInt throws if either field is missing or not numeric; the outer catch
                        // then ends this run.
                        distanceRemaining = realtimeStatus.getInt("distanceRemaining");
                        timeRemaining = realtimeStatus.getInt("timeRemaining");
                        Log.d(TAG, TAG + " realtime status remainingTimeInSeconds = " + timeRemaining);
                        Log.d(TAG, TAG + " realtime status metersToDestination = " + distanceRemaining);

                        // ETA and distance are stored and sent only when Brilabex reports a
                        // positive remaining time and a destination exists.
                        if (timeRemaining > 0) {

                            if (getDestination()!=null) {
                                getDestination().setRemaining(timeRemaining, distanceRemaining);
                                sendEtaConditional();

                                // The status broadcast is sent only while the UI is visible;
                                // setPackage limits delivery to receivers in this app.
                                if (DeliveryState.uiVisible) {
                                    Intent nbiIntent = new Intent("NaviBackgroundService");
                                    nbiIntent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodStatusInfo.ordinal());
                                    nbiIntent.putExtra("latitude", brilabex_lat);
                                    nbiIntent.putExtra("longitude", brilabex_lon);
                                    nbiIntent.putExtra("metersToDestination", (double) distanceRemaining);
                                    nbiIntent.putExtra("remainingTimeInSeconds", (double) timeRemaining);
                                    nbiIntent.putExtra("tour_nr", getDestination().tourNr);
                                    nbiIntent.putExtra("serial_nr", getDestination().serialNr);
                                    // Destination coordinates are added only when they are not
                                    // 0/0, so receivers can treat missing extras as unknown
                                    // coordinates.
                                    if (Math.abs(getDestination().latitude) + Math.abs(getDestination().longitude) > 0.001) {
                                        nbiIntent.putExtra("dest_lat", getDestination().latitude);
                                        nbiIntent.putExtra("dest_lon", getDestination().longitude);
                                    }

                                    nbiIntent.setPackage(getPackageName());
                                    sendBroadcast(nbiIntent);
                                } else {
                                    Log.v(TAG, TAG + " statusInfo UI not visible: no broadcast. UI by MainActivity=" + DeliveryState.uiVisible);
                                }
                            }
                        }
                    }
                }
            }
            return;
        } catch ( Throwable t) {
            Log.e(TAG, TAG + " computeRouteStatus error: ", t);
            return;
        }
    }


    /**
     * The setup runs only while firstBindDone is null, so later binds only log; every bind returns
     * getNaviBinder(). Passing a null intent, as onRestartInterface does, is allowed because only
     * the caller extra is read from it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (intent!=null && intent.hasExtra("caller"))
            Log.d(TAG,TAG+" onBind from " + intent.getStringExtra("caller"));

        if (firstBindDone==null){
            super.setLogTag("w4f2:BrilabexService");

            Log.w(TAG,TAG+" on first bind. start to work");
            getImei();
            ensureGpsBound();

            getDbService();
            getEtaService();
            initApi();
            registerFinishReceiver();
            firstBindDone=true;
        } else {
            Log.v(TAG,TAG+" onBind (not first). Everything should already be working..");
        }
        return getNaviBinder();
    }

    /**
     * Shutting down the executor is enough to stop the periodic computeRouteStatus task, because a
     * scheduled executor drops periodic tasks on shutdown by default. Nulling both fields lets
     * startCyclicCheck later build a new executor and task.
     */
    @Override
    public void onDestroy() {
        cyclicFuture = null;
        if (cyclicExecutor!=null) {
            try {
                cyclicExecutor.shutdown();
            } catch (Throwable t){}
        }
        cyclicExecutor = null;
    }

}
