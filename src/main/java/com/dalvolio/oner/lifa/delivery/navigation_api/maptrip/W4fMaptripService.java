/*
 * Drives an external navigation app through its remote API (Api, Navigation, Licence, Geocoder) on
 * behalf of the delivery app. A bound service receives routing requests, and an inner listener
 * receives every asynchronous API answer and decides the next call. Routing to a destination is a
 * chain tracked by a step number: 0 init, 1 stopNavigation, 2 removeAllDestinationCoordinates, 3
 * appendDestinationCoordinate, 4 startAlternativeNavigation, 5 running. Each result handler sets
 * the next step and sends the next call, while Handler-posted runners repeat a step or restart the
 * whole interface when an answer is late. The callbacks and these timers share the flags
 * routingInProgress, navigationStarted, waitingForRouteChoice and destinationRemovePending and the
 * destination from getDestination(). Most answers are also rebroadcast inside the app as
 * "NaviBackgroundService" intents when DeliveryState.naviBroadcastEnabled is set.
 */
package com.dalvolio.oner.lifa.delivery.navigation_api.maptrip;

import navihelper.AddressFormatter;

import status.DbStatus;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.dalvolio.oner.lifa.MainActivity;
import com.dalvolio.oner.lifa.delivery.navigation_api.W4fToNaviService;
import com.dalvolio.oner.lifa.delivery.shared.DBTourposition;
import com.dalvolio.oner.lifa.delivery.shared.DeliveryNaviListener;
import com.dalvolio.oner.lifa.services.Way4FleetControlService;

import de.velravik.android.mti.Api;
import de.velravik.android.mti.Geocoder;
import de.velravik.android.mti.Licence;
import de.velravik.android.mti.Navigation;
import de.velravik.android.mti.enums.ApiError;
import de.velravik.android.mti.enums.Info;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import tourdata.DeliveryState;
import tourdata.TourDataHolder;

import navi.NaviPosition;

import geo.GeoUtils;
import naviutil.IWServiceHolder;

import types.PositionStatus;

/**
 * Adapter between the delivery app and the navigation API. Requests from the app arrive through
 * the inherited navi binder as startRouting, stopRouting, onRestartInterface and
 * onRelaunchNavigation, and results come back asynchronously on naviListener. Because the API
 * answers every call through a separate callback, the class keeps its progress in step and
 * stepRepeatCount. Handler runners act as watchdogs that re-send a call or restart the interface
 * when an answer does not arrive in time.
 */
public class W4fMaptripService extends W4fToNaviService {
    private static final String LOG_TAG = "w4f2:MaptripService";

    /**
     * Fully qualified name of the launcher activity. It is sent to the navigation API as the
     * "className" custom function, together with the package name and callAppOnExit, and it is
     * passed to IWServiceHolder.getInstance.
     */
    public static final String mainActivityName2 = MainActivity.class.getName();
    /**
     * Current stage of the routing chain, changed only through setStep: 0 init or restart, 1
     * stopNavigation sent, 2 removeAllDestinationCoordinates sent, 3 appendDestinationCoordinate
     * sent, 4 startAlternativeNavigation sent, 5 navigation running. runRecompute reads it to know
     * which call to repeat.
     */
    private int step = 0;
    /**
     * Counts how many times in a row setStep received the same step value, starting at 1 for a new
     * step. runRecompute repeats a step only while this count is at most 3, so the fourth watchdog
     * expiry on the same step leads to a full restart.
     */
    private int stepRepeatCount = 1;
    /**
     * Static. It is true from the moment getIWService schedules initIwService until that runner
     * finishes. While it is set, getIWService schedules no second init, and handleNotInit ignores
     * NOT_INITIALIZED answers as long as iwService is still null.
     */
    private static boolean initRunning = false;
    /**
     * Static flag that blocks automatic starts: while it is set, getIWService refuses to init
     * without forceStart. It is raised by two init timeouts less than 25 s apart or by two
     * SERVER_IS_CLOSING messages within 60 s. startRouting and onDestroy clear it.
     */
    private static boolean maptripProblem = false;

    /**
     * Public constant. destinationReached2 compares the active position's serial against the same
     * literal value, 99999.
     */
    public static int noSerialNumber = 99999;


    /**
     * Holder returned by IWServiceHolder.getInstance; null means no connection has been set up.
     * Server closing, onRestartInterface and onDestroy clear it, so the next getIWService call
     * schedules a fresh init.
     */
    private IWServiceHolder iwService = null;
    /**
     * Counts the inits getIWService has scheduled since the last reset. Its value is only written
     * to the log in initIwService.
     */
    int iwInitCount = 0;
    /**
     * Passed to IWServiceHolder.getInstance for the first init only. initIwService sets it to
     * false afterwards, and nothing in this class sets it back.
     */
    private boolean firstInit = true;

    /**
     * The single listener instance, registered with IWServiceHolder.setListener after each init.
     * runRecompute also calls its removeAllDestinationCoordinatesResult directly.
     */
    private final NaviResultListener naviListener = new NaviResultListener();

    /**
     * Receives every asynchronous answer from the navigation API. Most handlers first pass the
     * return code to handleNotInit, which restarts the interface on NOT_INITIALIZED and then makes
     * the handler return early. The rest of each handler advances the routing chain and may
     * rebroadcast the answer inside the app.
     */
    private class NaviResultListener extends DeliveryNaviListener {



        /**
         * Last step of the API init. An OK answer starts the start-up chain getDeviceID →
         * getMaptripVersion → getMapVersion, where each result handler sends the next call. A
         * TIMEOUT is retried once by forcing the NOT_INITIALIZED path, but a second timeout within
         * 25 s marks the installation as a problem. Other codes are only logged.
         */
        @Override
        public void initResult(int requestID, int returnCode) {
            Log.d("w4f2:MaptripService", "w4f2:MaptripService initResult: " + returnCode);
            if (handleNotInit(returnCode)) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService NOT INIT returnCode on initResult");
                return;
            } else if (returnCode == ApiError.TIMEOUT.getIntVal()) {
                // Worked example: lastInitTimeout starts at -1, so the first timeout gives a tdiff
                // of about the current epoch time and is retried. A second timeout 20000 ms later
                // gives 20000 < 25000 and sets maptripProblem, while one 30000 ms later is retried
                // again.
                long tdiff = System.currentTimeMillis() - lastInitTimeout;
                lastInitTimeout = System.currentTimeMillis();
                if (tdiff < 25000L) {
                    maptripProblem = true;
                    Log.e("w4f2:MaptripService", "w4f2:MaptripService init timeout REOCCURRED after only " + tdiff / 1000L + " sec. Licenceproblem or dataproblem expected. Stop autostart maptrip.");
                } else {
                    Log.w("w4f2:MaptripService", "w4f2:MaptripService init timeout.. try init again..");
                    // Reuses handleNotInit with a synthetic NOT_INITIALIZED code to trigger
                    // restartInterface. Its tour and init checks still apply, so the retry can be
                    // skipped.
                    handleNotInit(ApiError.NOT_INITIALIZED.getIntVal());
                }
            } else if (returnCode == ApiError.OK.getIntVal()) {
                // With maptripStarted set, startRouting can later probe the app with findServer
                // instead of restarting the whole interface.
                maptripStarted = true;
                Log.w("w4f2:MaptripService", "w4f2:MaptripService initResult OK now starting Licence.getDeviceID (look out for GetDeviceIDResult)");
                Licence.getDeviceID();
            } else {
                Log.e("w4f2:MaptripService", "w4f2:MaptripService initResult is NEGATIVE: " + returnCode + " No errorhandling for this case..");
            }
            // In-app rebroadcast used by nearly every handler. It carries the action
            // "NaviBackgroundService", the callback as the ordinal of its NaviMethod value, and
            // the request id, return code and callback-specific extras. Because the method is sent
            // as an ordinal, a receiver must map it back using the same enum order.
            if (DeliveryState.naviBroadcastEnabled) {
                android.content.Intent intent = new android.content.Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodInitResult.ordinal());
                intent.putExtra("requestID", requestID);
                intent.putExtra("returnCode", returnCode);

                // setPackage limits delivery to components of this app's own package.
                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }

        /**
         * Only forwards the answer; it does not change any routing state.
         */
        @Override
        public void showAppResult(int requestID, int returnCode) {
            Log.d("w4f2:MaptripService", "w4f2:MaptripService showAppResult");
            if (handleNotInit(returnCode)) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService NOT INIT returnCode on showAppResult");
                return;
            }
            if (DeliveryState.naviBroadcastEnabled) {
                android.content.Intent intent = new android.content.Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodShowAppResult.ordinal());
                intent.putExtra("requestID", requestID);
                intent.putExtra("returnCode", returnCode);

                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }

        @Override
        public void onAddressInfo(double latitude, double longitude, String streetname, String zipcode, String city, double SpeedInMeterPerSec) {
        }

        @Override
        public void onRouteInfo(double latitude, double longitude, String turnOnDirection, String distanceToTurnMajor, double SpeedInMeterPerSec) {
        }

        /**
         * Second link of the start-up chain, sent from getDeviceIdResult. It sets navi_updated
         * when the stored version is missing or differs from the reported one, and then stores the
         * version with a prefix. It then requests the map version. Storage errors are logged and
         * do not stop the chain.
         */
        @Override
        public void getMaptripVersionResult(int requestID, String version, int returnCode) {
            if (handleNotInit(returnCode)) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService NOT INIT returnCode on getMaptripVersionResult");
                return;
            }
            Log.w("w4f2:MaptripService", "w4f2:MaptripService after init 1: Maptrip version = " + version);
            if (version != null && !version.isEmpty()) {
                try {
                    String bfver = getDbService().getStringValue("navi_version", null);
                    if (bfver == null || bfver.isEmpty() || !bfver.equals(version)) {
                        getDbService().putBooleanValue("navi_updated", true);
                    }
                    getDbService().putStringValue("navi_version", "Maptrip:" + version);
                } catch (Throwable rr) {
                    Log.e("w4f2:MaptripService", "w4f2:MaptripService error saving maptrip version: " + rr.getMessage());
                }
            }
            // Sent even when the reported version is null or empty, so getMapVersionResult always
            // follows.
            Api.getMapVersion();

            if (DeliveryState.naviBroadcastEnabled) {
                android.content.Intent intent = new android.content.Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodGetMaptripVersionResult.ordinal());
                intent.putExtra("requestID", requestID);
                intent.putExtra("returnCode", returnCode);
                intent.putExtra("version", version);

                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }

        /**
         * Last link of the start-up chain. After saving the map version, it resumes a pending
         * route request: when navigationStarted is set and the step is not 3, it sends
         * stopNavigation as step 1. The answer to that call then goes on to remove and re-append
         * destinations. At step 3 an append is already under way, so nothing is sent.
         */
        @Override
        public void getMapVersionResult(int requestID, String version, int returnCode) {
            if (handleNotInit(returnCode)) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService NOT INIT returnCode on getMapVersionResult");
                return;
            }
            Log.w("w4f2:MaptripService", "w4f2:MaptripService after init 2: Maptrip MAP Version = " + version);
            if (version != null && !version.isEmpty()) {
                try {
                    String bfver = getDbService().getStringValue("navi_map_version", null);
                    if (bfver == null || bfver.isEmpty() || !bfver.equals(version)) {
                        getDbService().putBooleanValue("navi_updated", true);
                    }
                    getDbService().putStringValue("navi_map_version", version);
                } catch (Throwable rr) {
                    Log.e("w4f2:MaptripService", "w4f2:MaptripService getMapVersionResult error saving maptrip version: " + rr.getMessage());
                }
            }
            try {
                if (getStep() != 3 && navigationStarted) {
                    Log.w("w4f2:MaptripService", "w4f2:MaptripService getMapVersionResult: init 2 finished.  Navigation.stopNavigation() is called");
                    // Signals the base class with true before the stop. The success and give-up
                    // paths of startAlternativeNavigationResult call it with false.
                    onRoutingFlagChanged(true);
                    setStep(1);
                    Navigation.stopNavigation();
                } else {
                    Log.w("w4f2:MaptripService", "w4f2:MaptripService getMapVersionResult: init 2 finished.  It seems that the computation process has already been started. NOP.");
                    Log.w("w4f2:MaptripService", "w4f2:MaptripService getMapVersionResult: NOP. Step = " + getStep() + " comp started by w4f? " + navigationStarted);
                }
            } catch (Throwable rr) {
                Log.e("w4f2:MaptripService", "w4f2:MaptripService error in getMapVersionResult: init 2 finished (stopNavigation call..): " + rr.getMessage());
            }

            if (DeliveryState.naviBroadcastEnabled) {
                android.content.Intent intent = new android.content.Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodGetMapVersionResult.ordinal());
                intent.putExtra("requestID", requestID);
                intent.putExtra("returnCode", returnCode);
                intent.putExtra("version", version);

                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }

        /**
         * Pass-through: after the not-init check, the answer is only rebroadcast with the route
         * file name.
         */
        @Override
        public void getReferenceRouteFileResult(int requestID, String referenceRouteFile, int returnCode) {
            if (handleNotInit(returnCode)) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService NOT INIT returnCode on getReferenceRouteFileResult");
                return;
            }
            if (DeliveryState.naviBroadcastEnabled) {
                android.content.Intent intent = new android.content.Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodGetReferenceRouteFileResult.ordinal());
                intent.putExtra("requestID", requestID);
                intent.putExtra("returnCode", returnCode);
                intent.putExtra("routeFile", referenceRouteFile);

                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }

        @Override
            public void getApiVersionResult(int requestID, String apiVersion, int returnCode) {
                if (handleNotInit(returnCode)) {
                    Log.w("w4f2:MaptripService", "w4f2:MaptripService NOT INIT returnCode on getApiVersionResult");
                    return;
                }
                if (DeliveryState.naviBroadcastEnabled) {
                    android.content.Intent intent = new android.content.Intent("NaviBackgroundService");
                    intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodGetApiVersionResult.ordinal());
                    intent.putExtra("requestID", requestID);
                    intent.putExtra("returnCode", returnCode);
                    intent.putExtra("version", apiVersion);

                    intent.setPackage(W4fMaptripService.this.getPackageName());
                    W4fMaptripService.this.sendBroadcast(intent);
                }
            }

        /**
         * Continues the start-up chain from initResult. A device id of at least 8 characters is
         * stored under navi_device_id with a prefix; shorter ids are only logged. Whatever the
         * return code, Api.getMaptripVersion is called next unless handleNotInit returned true.
         * This handler sends no broadcast.
         */
        @Override
        public void getDeviceIdResult(int requestID, String deviceID, int returnCode) {
            if (handleNotInit(returnCode)) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService NOT INIT returnCode on getDeviceIdResult");
                return;
            }
            if (returnCode == ApiError.OK.getIntVal()) {
                try {
                    Log.w("w4f2:MaptripService", "w4f2:MaptripService getDeviceIdResult OK. ID = " + deviceID);
                    if (deviceID != null && deviceID.length() >= 8) {
                        getDbService().putStringValue("navi_device_id", "MaptripDevice: " + deviceID);
                    } else {
                        // Null is replaced by the text "null" first, so the isEmpty check that
                        // follows cannot throw.
                        if (deviceID == null) deviceID = "null";
                        if (deviceID.isEmpty()) deviceID = "empty";
                        Log.e("w4f2:MaptripService", "w4f2:MaptripService getDeviceIdResult result OK but id is too short: " + deviceID);
                    }
                } catch (Throwable exx) {
                    Log.e("w4f2:MaptripService", "w4f2:MaptripService error in getDeviceIdResult: " + exx.getMessage());
                }
            } else {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService getDeviceIdResult failed: " + ApiError.getByInt(returnCode));
            }
            Log.d("w4f2:MaptripService", "w4f2:MaptripService getDeviceIdResult now continue to getMaptripVersion..");
            Api.getMaptripVersion();
        }

        @Override
        public void startReferenceRouteResult(int requestID, int returnCode) {
            Log.d("w4f2:MaptripService", "w4f2:MaptripService startReferenceRouteResult");
            if (handleNotInit(returnCode)) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService NOT INIT returnCode on startReferenceRouteResult");
                return;
            }
            if (DeliveryState.naviBroadcastEnabled) {
                android.content.Intent intent = new android.content.Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodStartReferenceRouteResult.ordinal());
                intent.putExtra("requestID", requestID);
                intent.putExtra("returnCode", returnCode);

                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }

        /**
         * Answer to Api.findServer from startRouting. On OK, the navigation app is given the three
         * custom functions, brought to the front, and the recompute watchdog is started if a route
         * request with a destination is pending. On TIMEOUT, the interface is restarted and keeps
         * the destination's tour and serial only when navigationStarted is set.
         */
        @Override
        public void findServerResult(int requestID, int returnCode) {
            Log.d("w4f2:MaptripService", "w4f2:MaptripService findServerResult : " + returnCode);
            if (handleNotInit(returnCode)) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService NOT INIT returnCode on findServerResult");
                return;
            } else if (returnCode == ApiError.OK.getIntVal()) {
                // The same three custom functions as in applyCustomFunctionsAndStart: this app's
                // package, its launcher activity, and callAppOnExit set to "true".
                Api.customFunction("packageName", "com.dalvolio.oner.lifa");
                Api.customFunction("className", mainActivityName2);
                Api.customFunction("callAppOnExit", "true");
                Log.d("w4f2:MaptripService", "w4f2:MaptripService findServerResult: customFunction called (3)..");
                Log.d("w4f2:MaptripService", "w4f2:MaptripService findServerResult: calling bringToFront");
                Log.e("w4f2:MaptripService", "w4f2:MaptripService findServerResult: routingInProgress = " + routingInProgress);
                // bringToFrontExt sets userActionInit to true and calls showServer, whose answer
                // arrives in showServerResult.
                bringToFrontExt();
                // The watchdog is started only when this service itself asked for a route.
                // startRecomputeTimer ignores the call while a runner already exists.
                if (navigationStarted && getDestination() != null) {
                    startRecomputeTimer();
                } else {
                    if (getDestination() == null) {
                        Log.d("w4f2:MaptripService", "w4f2:MaptripService findServerResult OK: NOT starting recompute timer as destination has NOT been set (getCurrentDestination=null)");
                    } else {
                        Log.d("w4f2:MaptripService", "w4f2:MaptripService findServerResult OK: NOT starting recompute timer as navi was not started with recompute (button below)");
                    }
                }
            } else if (returnCode == ApiError.TIMEOUT.getIntVal()) {
                if (navigationStarted && getDestination() != null) {
                    String tournr = getDestination().tourNr;
                    int serialnr = getDestination().serialNr;
                    getNaviBinder().restartInterface(tournr, serialnr);
                } else {
                    getNaviBinder().restartInterface(null, -1);
                }
            }
            // Unlike the other handlers, this broadcast is sent whether or not
            // DeliveryState.naviBroadcastEnabled is set.
            android.content.Intent intent = new android.content.Intent("NaviBackgroundService");
            intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodFindServerResult.ordinal());
            intent.putExtra("requestID", requestID);
            intent.putExtra("returnCode", returnCode);

            intent.setPackage(W4fMaptripService.this.getPackageName());
            W4fMaptripService.this.sendBroadcast(intent);
        }

        /**
         * Answer to Navigation.getDestinationCoordinate, which getCurrentDestinationResult,
         * getDestinationCoordinateCountResult and the delayed destination check all send. It
         * records the response time for that check, then matches the navigation app's destination
         * against the app's destination. Depending on the case, it adopts a nearby selected tour
         * position, creates a personal destination for a distant one, imports desired coordinates,
         * or drops tour and serial when the two are too far apart. INVALID_INDEX with a pending
         * request restarts the chain at stopNavigation.
         */
        @Override
        public void getDestinationCoordinateResult(int requestID, int returnCode, double latitude, double longitude) {
            Log.d("w4f2:MaptripService", "w4f2:MaptripService getDestinationCoordinateResult ");
            if (handleNotInit(returnCode)) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService NOT INIT returnCode on getDestinationCoordinateResult");
                return;
            }
            // When the server time is marked dirty, both timestamps are zeroed. This keeps the
            // delayed destination check from declaring the connection lost.
            if (DbStatus.isTimeServerDirty()) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService getDestinationCoordinateResult: timeserver dirty .. cannot check if ansers take too long.");
                lastRequestTime = 0;
                lastResponseTime = 0;
            } else {
                lastResponseTime = DbStatus.getServerTime();
            }
            // Local reference to the destination. It is reassigned when a destination is created
            // below and set to null when tour and serial are dropped. Only a non-null value leads
            // to the rebroadcast at the end.
            NaviPosition currentPosition = getDestination();
            if (returnCode == ApiError.OK.getIntVal()) {
                maptripStarted = true;
                if (getDestination() != null) {
                    getDestination().currentNaviLongitude = longitude;
                    getDestination().currentNaviLatitude = latitude;
                    Log.v("w4f2:MaptripService", "w4f2:MaptripService getDestinationCoordinateResult: currentNavi Lat/Lon updated: " + latitude + ";" + longitude);
                }
                if (currentPosition == null) {
                    Log.e("w4f2:MaptripService", "w4f2:MaptripService getDestinationCoordinateResult OK but no currentPosition object (null)!");
                }

                // A valid answer shows the connection is alive, so a pending delayed check is
                // cancelled.
                stopCyclicCheckDestination();
                if (currentPosition == null) {
                    DBTourposition dtp = DeliveryState.getSelectedPosition();
                    if (dtp != null) {
                        Log.d("w4f2:MaptripService", "w4f2:MaptripService getDestinationCoordinateResult tournr and serial NOT set.. check if location is near w4f current selected position");
                        // A position at exactly 0/0 counts as having no coordinates, so no
                        // distance is computed.
                        if (dtp.Longitude == 0 && dtp.Latitude == 0) {
                            Log.d("w4f2:MaptripService", "w4f2:MaptripService getDestinationCoordinateResult DestinationList selected positin has no coordinates!");
                        } else {
                            float dist = GeoUtils.toLocation(latitude, longitude).distanceTo(GeoUtils.toLocation(dtp.Latitude, dtp.Longitude));
                            // Distance in meters between the navigation destination and the
                            // selected position. Below getAcceptMeters, the navigation destination
                            // is adopted as that tour position. Example: with an accept distance
                            // of 200 m, a 150 m gap is adopted, while a 250 m gap creates a
                            // personal destination.
                            if (dist < getAcceptMeters()) {
                                Log.e("w4f2:MaptripService", "w4f2:MaptripService getDestinationCoordinateResult no TourNr set. Current maptrip destination is only" + dist + "m away from current delivery position so accept as current destination for eta sending");
                                if (dtp.TourNr != null && !dtp.TourNr.isEmpty()) {
                                    Log.e("w4f2:MaptripService", "w4f2:MaptripService getDestinationCoordinateResult set currentDestTourNr =" + dtp.TourNr + " currentDestSerialNr = " + dtp.SerialNr);
                                    String extractedStreet[] = GeoUtils.splitStreet(dtp.Street);
                                    if (extractedStreet != null) {
                                        // The split street gives element 0 as the street and
                                        // element 1, with all spaces removed, as the house number.
                                        // The stored coordinates are the navigation app's, not the
                                        // tour position's.
                                        setCurrentDestination(new NaviPosition(dtp.TourNr, dtp.SerialNr, latitude, longitude, dtp.Country, dtp.City, dtp.ZIPcode, extractedStreet[0], extractedStreet[1].replace(" ", "")));

                                        currentPosition = getDestination();
                                    } else {
                                        Log.w("w4f2:MaptripService", "w4f2:MaptripService getDestinationCoordinateResult: no currentPosition but current navi dest fits TourPosition - WARNING: could not split street and house nr for new getCurrentDestination().");

                                        // Fallback when the street cannot be split: the whole
                                        // street text is kept and the house number is empty.
                                        setCurrentDestination(new NaviPosition(dtp.TourNr, dtp.SerialNr, latitude, longitude, dtp.Country, dtp.City, dtp.ZIPcode, dtp.Street, ""));

                                        currentPosition = getDestination();
                                    }
                                } else {
                                    Log.e("w4f2:MaptripService", "w4f2:MaptripService getDestinationCoordinateResult: no TourNr in DestinationList current destination!");
                                }
                            } else {
                                Log.e("w4f2:MaptripService", "w4f2:MaptripService getDestinationCoordinateResult: destination is out of range from current delivery Lieferstelle. Set as personal target.. creating bag.");

                                // Destination with a null tour number and serial -1. It becomes
                                // the current destination, but currentPosition stays null here, so
                                // no rebroadcast follows this answer.
                                setCurrentDestination(new NaviPosition(null, -1, latitude, longitude, null, null, null, null, ""));

                            }
                        }
                    } else {
                        Log.d("w4f2:MaptripService", "w4f2:MaptripService getDestinationCoordinateResult cannot check destination. Not set in w4f DestinationList (or DestinationList not running)");
                    }
                } else {
                    Log.d("w4f2:MaptripService", "w4f2:MaptripService getDestinationCoordinateResult tournr and serial are set.. check if maptrip location is identical to tourposition location");
                    // no desired coordinates yet: take them over if the navi destination lies close to the selected tour position
                    if (currentPosition.desiredLatitude == 0 && currentPosition.desiredLongitude == 0) {
                        // Only the selected tour position is consulted. If it matches and lies
                        // within getAcceptMeters, the navigation coordinates become the
                        // destination's desired coordinates.
                        DBTourposition dtp = DeliveryState.getSelectedPosition();
                        if (dtp != null) {
                            if (dtp.TourNr != null && (dtp.TourNr.equals(getDestination().tourNr) && dtp.SerialNr == getDestination().serialNr && dtp.Longitude != 0 || dtp.Latitude != 0)) {
                                float dist = GeoUtils.toLocation(latitude, longitude).distanceTo(GeoUtils.toLocation(dtp.Latitude, dtp.Longitude));
                                if (dist < getAcceptMeters()) {
                                    Log.e("w4f2:MaptripService", "w4f2:MaptripService getDestinationCoordinateResult shows that current maptrip destination is only " + dist + "m away from delivery position. Import desired lat/lon from TourPosition: " + latitude + "|" + longitude);
                                    // Stores the latitude and longitude reported by the navigation
                                    // app as desired coordinates, through setDesiredCoordinates,
                                    // which also receives the DB service.
                                    getDestination().setDesiredCoordinates(getDbService(), latitude, longitude);
                                }
                            }
                        }
                    }
                    // Checked again because the block above may have just filled in the desired
                    // coordinates.
                    if (currentPosition.desiredLatitude == 0 && currentPosition.desiredLongitude == 0) {
                        Log.d("w4f2:MaptripService", "w4f2:MaptripService getDestinationCoordinateResult no desired location found.. must be user defined location (not near delivery location)");
                    } else {
                        float dist = GeoUtils.toLocation(latitude, longitude).distanceTo(GeoUtils.toLocation(getDestination().desiredLatitude, getDestination().desiredLongitude));
                        // A navigation destination farther than getAcceptMeters from the desired
                        // point is treated as a user destination. The tour link is removed (tourNr
                        // null, serialNr -1), and setting currentPosition to null suppresses the
                        // broadcast.
                        if (dist > getAcceptMeters()) {
                            Log.e("w4f2:MaptripService", "w4f2:MaptripService getDestinationCoordinateResult shows that current maptrip destination is " + dist + "m away from delivery position destination.");
                            Log.e("w4f2:MaptripService", "w4f2:MaptripService getDestinationCoordinateResult RESET TourNr, Serial for user destination.");
                            getDestination().tourNr = null;
                            getDestination().serialNr = -1;

                            currentPosition = null;
                        }
                    }
                }
            } else if (returnCode == ApiError.INVALID_INDEX.getIntVal()) {
                // On INVALID_INDEX with a pending route request and a destination, the chain
                // restarts at step 1 (stopNavigation), which later removes and re-appends
                // destinations.
                if (currentPosition != null && navigationStarted) {
                    Log.e("w4f2:MaptripService", "w4f2:MaptripService getDestinationCoordinateResult invalid index: destinationbag set and startedbyw4f flag set. Navigation.stopNavigation() is called");
                    setStep(1);
                    Navigation.stopNavigation();
                } else {
                    Log.v("w4f2:MaptripService", "w4f2:MaptripService getDestinationCoordinateResult invalid index: " + (getDestination() == null ? " no destination bag set! " : " destinationbag = " + getDestination().tourNr + ";" + getDestination().serialNr) + " flag dest set by w4f: " + navigationStarted);
                }
            }

            // Rebroadcast only when a destination is still linked to this answer. It carries tour
            // and serial and, when known, the navigation destination's coordinates.
            if (DeliveryState.naviBroadcastEnabled && currentPosition != null) {
                android.content.Intent intent = new android.content.Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodGetDestinationCoordinateResult.ordinal());
                intent.putExtra("requestID", requestID);
                intent.putExtra("returnCode", returnCode);
                intent.putExtra("latitude", latitude);
                intent.putExtra("longitude", longitude);
                intent.putExtra("tour_nr", currentPosition.tourNr);
                intent.putExtra("serial_nr", currentPosition.serialNr);
                // Coordinates count as set when the sum of their absolute values exceeds 0.001.
                // For example, (0, 0) is left out, while (51.5, 7.4) sums to 58.9 and is sent.
                if (Math.abs(currentPosition.currentNaviLatitude) + Math.abs(currentPosition.currentNaviLongitude) > 0.001) {
                    intent.putExtra("dest_lat", currentPosition.currentNaviLatitude);
                    intent.putExtra("dest_lon", currentPosition.currentNaviLongitude);
                }

                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }

        /**
         * Clears routingInProgress. Unless the user still has to pick an alternative route, it
         * asks for the current destination index, so getCurrentDestinationResult can fetch that
         * destination's coordinates.
         */
        @Override
        public void routeCalculated() {
            Log.d("w4f2:MaptripService", "w4f2:MaptripService routeCalculated");
            routingInProgress = false;
            if (!waitingForRouteChoice) {
                Navigation.getCurrentDestination();
            }
            // Rebroadcast only when a destination is set, with no request id or return code
            // extras.
            if (DeliveryState.naviBroadcastEnabled && getDestination() != null) {
                android.content.Intent intent = new android.content.Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodRouteCalculated.ordinal());
                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }
        @Override
        public void routingStarted() {
            Log.d("w4f2:MaptripService", "w4f2:MaptripService routingStarted");
            if (DeliveryState.naviBroadcastEnabled) {
                android.content.Intent intent = new android.content.Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodRoutingStarted.ordinal());
                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }
        /**
         * On arrival, resets routing state: routingInProgress false, GPS enabled, routing flag
         * false. It then looks up the active position in the DB. A DB error is logged and treated
         * as no active position, and the checks on the position only produce log messages.
         */
        @Override
        public void destinationReached2(int requestID, long leftTimeInSecondsAtArrival) {
            Log.d("w4f2:MaptripService", "w4f2:MaptripService destinationReached");
            try {
                routingInProgress = false;
                setGpsEnabled(true);
                onRoutingFlagChanged(false);
                DBTourposition activePos = null;
                try {
                    activePos = getDbService().getActivePosition();
                } catch (Throwable dbex) {
                    Log.e("w4f2:MaptripService", "w4f2:MaptripService destinationReached getActivePosition err: " + dbex.getMessage());
                }
                // Requires a started position whose serial is not 99999, the value held by
                // noSerialNumber.
                if (activePos != null && activePos.getStatusCode() == PositionStatus.POSITION_STARTED && activePos.SerialNr != 99999) {
                    if (activePos.Latitude == 0 && activePos.Longitude == 0) {
                        Log.w("w4f2:MaptripService", "w4f2:MaptripService position arrived found but Position has no coordinates. No arrived time saved!");
                    }
                } else {
                    Log.w("w4f2:MaptripService", "w4f2:MaptripService no position pre arrived found. No arrived time saved!");
                }
            } catch (Throwable TT) {
                Log.e("w4f2:MaptripService", "w4f2:MaptripService error in destinationReached(outer): " + TT.getMessage());
            }
        }

        /**
         * Answer to Navigation.getCurrentDestination. With OK and a non-negative index, it
         * requests that destination's coordinates, continued in getDestinationCoordinateResult.
         * With NO_DESTINATION, it re-sends a pending tour request through the binder, or
         * re-appends the desired coordinates when no routing or removal is pending and the
         * destination is not flagged. Nothing is rebroadcast.
         */
        @Override
        public void getCurrentDestinationResult(int requestID, int returnCode, int index) {
            Log.d("w4f2:MaptripService", "w4f2:MaptripService getCurrentDestinationResult");
            if (handleNotInit(returnCode)) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService NOT INIT returnCode on getCurrentDestinationResult");
                return;
            }
            if (returnCode == ApiError.OK.getIntVal()) {
                maptripStarted = true;
                if (index >= 0) {
                    Log.d("w4f2:MaptripService", "w4f2:MaptripService getCurrentDestinationResult navigation is started destination is at index " + index);
                    try {
                        Navigation.getDestinationCoordinate(index);
                    } catch (Throwable err) {
                        Log.e("w4f2:MaptripService", "w4f2:MaptripServicegetCurrentDestinationResult err on  Navigation.getDestinationCoordinate: " + err.getMessage());
                    }
                } else {
                    Log.e("w4f2:MaptripService", "w4f2:MaptripService getCurrentDestinationResult Error index < 0!");
                }
            } else if (returnCode == ApiError.NO_DESTINATION.getIntVal()) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService X|X getCurrentDestinationResult: NO_DESTINATION X|X");
                // A pending request with a tour number takes priority over re-appending
                // coordinates: the binder restarts the whole request for that tour and serial.
                if (navigationStarted && getTourNr() != null && !getTourNr().isEmpty()) {
                    Log.w("w4f2:MaptripService", "w4f2:MaptripService getCurrentDestinationResult: afterStart Values found.. setDestination..");
                    // computation started and keys set: restart navigation with same data:
                    try {
                        getNaviBinder().startNavigationToPosition(getTourNr(), getSerialNr(), true);
                    } catch (Throwable tt) {
                        Log.e("w4f2:MaptripService", "w4f2:MaptripService getCurrentDestinationResult: error on startNavigationToPosition: " + tt.getMessage());
                    }
                } else if (!routingInProgress && getDestination() != null && (getDestination().desiredLatitude != 0 || getDestination().desiredLongitude != 0)
                        && !isDestinationFlagged() && getDestination().hasCoordinates()) {
                    // While a removeAllDestinationCoordinates call is unanswered, nothing is
                    // appended here. Its own result handler does the append when navigationStarted
                    // is set.
                    if (destinationRemovePending) {
                        Log.w("w4f2:MaptripService", "w4f2:MaptripService X|X getCurrentDestinationResult:NO_DESTINATION. removeAllDestinationCoordinates has been called without anser. NOP! X|X");
                    } else {
                        Log.w("w4f2:MaptripService", "w4f2:MaptripService X|X getCurrentDestinationResult:NO_DESTINATION, desired set and not failed; calling appendDestinationCoordinate X|X");
                        destinationRemovePending = false;
                        setStep(3);
                        Navigation.appendDestinationCoordinate(getDestination().desiredLatitude, getDestination().desiredLongitude);
                    }
                }
            }
        }

        /**
         * On OK with exactly one destination, its coordinates are requested at index 0. With
         * several, getCurrentDestination is called to find the active one, and its return value is
         * only logged.
         */
        @Override
        public void getDestinationCoordinateCountResult(int requestID, int returnCode, int count) {
            Log.d("w4f2:MaptripService", "w4f2:MaptripService getDestinationCoordinateCountResult");
            if (handleNotInit(returnCode)) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService NOT INIT returnCode on getDestinationCoordinateCountResult");
                return;
            }
            if (returnCode == ApiError.OK.getIntVal()) {
                maptripStarted = true;
                if (count > 0) {
                    if (count == 1)
                        Navigation.getDestinationCoordinate(0);
                    else {
                        IWServiceHolder.log("IWSERVICE NavigationResults getDestinationCoordinateCountResult getCurrentDestination:" + Navigation.getCurrentDestination());
                    }
                }
            }
            if (DeliveryState.naviBroadcastEnabled) {
                Intent intent = new Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodGetDestinationCoordinateCountResult.ordinal());
                intent.putExtra("requestID", requestID);
                intent.putExtra("returnCode", returnCode);
                intent.putExtra("count", count);

                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }


        /**
         * Moves from step 3 to step 4: a successful append starts route computation with
         * startAlternativeNavigation. The routingInProgress guard keeps a duplicate append answer
         * from starting a second computation. The broadcast is sent for every return code.
         */
        @Override
        public void appendDestinationCoordinateResult(int requestID, int indexWhereAppended, int returnCode) {
            Log.d("w4f2:MaptripService", "w4f2:MaptripService appendDestinationCoordinateResult");
            if (handleNotInit(returnCode)) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService NOT INIT returnCode on appendDestinationCoordinateResult");
                return;
            }
            if (returnCode == ApiError.OK.getIntVal()) {
                try {
                    if (!routingInProgress) {
                        Log.w("w4f2:MaptripService", "w4f2:MaptripService appendDestinationCoordinateResult: Calling startAlternativeNavigation: routingInProgress true");

                        routingInProgress = true;
                        setStep(4);
                        Navigation.startAlternativeNavigation();
                    } else {
                        Log.e("w4f2:MaptripService", "w4f2:MaptripService appendDestinationCoordinateResult routingInProgress was true! DID NOT START NAVIGATION! (Double call to appendDestinationCoordinateResult WTF?!)");
                    }
                } catch (Throwable tt) {
                    Log.e("w4f2:MaptripService", "w4f2:MaptripService appendDestinationCoordinateResult err: " + tt.getMessage());
                }
            }


            if (DeliveryState.naviBroadcastEnabled) {
                Intent intent = new Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodAppendDestinationCoordinateResult.ordinal());
                intent.putExtra("requestID", requestID);
                intent.putExtra("returnCode", returnCode);
                intent.putExtra("indexWhereAppended", indexWhereAppended);
                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }


        /**
         * Answer for step 2. On OK, it informs the destination and then takes one of three paths.
         * It appends the desired coordinates as step 3, or asks the geocoder for the address when
         * no coordinates are known. When this service did not request the removal, it clears the
         * desired coordinates instead.
         */
        @Override
        public void removeAllDestinationCoordinatesResult(int requestID, int returnCode) {
            Log.d("w4f2:MaptripService", "w4f2:MaptripService removeAllDestinationCoordinatesResult: " + returnCode + " startedByW4f? " + navigationStarted);
            // destinationRemovePending is cleared before the not-init check, so every answer
            // resets it, including NOT_INITIALIZED.
            destinationRemovePending = false;
            if (handleNotInit(returnCode)) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService NOT INIT returnCode on removeAllDestinationCoordinatesResult");
                return;
            }
            if (returnCode == ApiError.OK.getIntVal()) {
                if (getDestination() != null) {
                    getDestination().onDestinationsRemoved();
                } else {
                    Log.e("w4f2:MaptripService", "w4f2:MaptripService removeAllDestinationCoordinatesResult ok NO currentPosition");
                }
                if (navigationStarted) {
                    try {
                        if (getDestination() != null) {
                            if (getDestination().hasCoordinates()) {
                                // Step 3 means an append was already sent by another path, so the
                                // append is not sent twice.
                                if (getStep() == 3) {
                                    Log.w("w4f2:MaptripService", "w4f2:MaptripService removeAllDestinationCoordinatesResult: append seems to have already been called. NOP!");
                                }
                                else if (!isDestinationFlagged()) {
                                    Log.w("w4f2:MaptripService", "w4f2:MaptripService X|X removeAllDestinationCoordinatesResult OK: no failed position, calling appendDestinationCoordinate X|X");
                                    setStep(3);
                                    Navigation.appendDestinationCoordinate(getDestination().desiredLatitude, getDestination().desiredLongitude);
                                }
                            } else {
                                // no coordinates known: let maptrip geocode the address
                                Log.w("w4f2:MaptripService", "w4f2:MaptripService X|X removeAllDestinationCoordinatesResult OK: no failed position. No Coordinates calling aGeocoder.geocodeAddress");
                                // The country is converted with AddressFormatter.formatCountry
                                // first. The geocoder's answers arrive in geocodeAddressResult and
                                // getGeocodedAddressResult.
                                Geocoder.geocodeAddress(AddressFormatter.formatCountry(getDestination().country), getDestination().city, getDestination().district, getDestination().zipCode, getDestination().street, getDestination().houseNr);
                            }
                        } else {
                            Log.e("w4f2:MaptripService", "w4f2:MaptripService ERROR: current destination bag not set but w4f tried to start navigation to a destination!!!");
                        }
                    } catch (Throwable err) {
                        Log.e("w4f2:MaptripService", "w4f2:MaptripService removeAllDestinationCoordinatesResult: error(1): " + err.getMessage());
                    }
                } else {
                    // nav destination cleared up but losing it was not caused by w4f:
                    try {
                        // Without a pending request, the desired coordinates are zeroed. Later
                        // NO_DESTINATION answers in getCurrentDestinationResult therefore do not
                        // re-append them, because that path requires non-zero desired coordinates.
                        if (getDestination() != null) {
                            getDestination().desiredLatitude = 0;
                            getDestination().desiredLongitude = 0;
                            Log.w("w4f2:MaptripService", "w4f2:MaptripService removeAllDestinationCoordinatesResult: reset currentDesiredLat/Lon");
                        }
                    } catch (Throwable err) {
                        Log.e("w4f2:MaptripService", "w4f2:MaptripService removeAllDestinationCoordinatesResult: error(2): " + err.getMessage());
                    }
                }
            }
            if (DeliveryState.naviBroadcastEnabled) {
                Intent intent = new Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodRemoveAllDestinationCoordinatesResult.ordinal());
                intent.putExtra("requestID", requestID);
                intent.putExtra("returnCode", returnCode);

                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }

        /**
         * Same guard as appendDestinationCoordinateResult: an OK answer starts computation at step
         * 4 only if routing is not already in progress.
         */
        @Override
        public void insertDestinationCoordinateResult(int requestID, int returnCode) {
            Log.d("w4f2:MaptripService", "w4f2:MaptripService insertDestinationCoordinateResult");
            if (handleNotInit(returnCode)) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService NOT INIT returnCode on insertDestinationCoordinateResult");
                return;
            }
            if (returnCode == ApiError.OK.getIntVal()) {
                if (!routingInProgress) {
                    Log.e("w4f2:MaptripService", "w4f2:MaptripService insertDestinationCoordinateResult: Calling startAlternativeNavigation routingInProgress true");

                    routingInProgress = true;
                    setStep(4);
                    Navigation.startAlternativeNavigation();
                } else {
                    Log.e("w4f2:MaptripService", "w4f2:MaptripService insertDestinationCoordinateResult: routing in progress. NOT calling startAlternativeNavigation()");
                }
            }
            if (DeliveryState.naviBroadcastEnabled) {
                Intent intent = new Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodInsertDestinationCoordinateResult.ordinal());
                intent.putExtra("requestID", requestID);
                intent.putExtra("returnCode", returnCode);
                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }

        @Override
        public void markDestinationCoordinateAsViaPointResult(int requestID, int returnCode) {
            Log.d("w4f2:MaptripService", "w4f2:MaptripService markDestinationCoordinateAsViaPointResult");
            if (handleNotInit(returnCode)) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService NOT INIT returnCode on markDestinationCoordinateAsViaPointResult");
                return;
            }
            if (DeliveryState.naviBroadcastEnabled) {
                android.content.Intent intent = new android.content.Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodMarkDestinationCoordinateAsViaPointResult.ordinal());
                intent.putExtra("requestID", requestID);
                intent.putExtra("returnCode", returnCode);

                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }

        /**
         * Handles status messages from the navigation app. SERVER_IS_CLOSING drops the connection
         * state; the second one within 60 s also disables automatic starts and shows a toast.
         * MAPTRIP_STARTED restarts the interface. MAPTRIP_WAS_RESTORED restarts a pending route
         * request at step 1 if no routing is running.
         */
        @Override
        public void infoMsg(int messageType, int param) {
            Log.d("w4f2:MaptripService", "w4f2:MaptripService infoMsg: messageType: " + Info.getByInt(messageType).toString() + " param: " + param);
            if (messageType == Info.SERVER_IS_CLOSING.getIntVal()) {
                userActionInit = false;
                long curr = System.currentTimeMillis();
                // lastServerClosing starts at -1, so the first closing only records its time.
                // Example: closings at t and t+45 s give 45000 ≤ 60000 and set maptripProblem,
                // while a later one at t+90 s only records the new time.
                if ((curr - lastServerClosing) > 60000L) {
                    lastServerClosing = System.currentTimeMillis();
                } else {
                    maptripProblem = true;
                    Log.e("w4f2:MaptripService", "w4f2:MaptripService second SERVER_IS_CLOSING in under 60 seconds: set autostart maptrip flag false. Maptrip should only start by user interaction");
                    try {
                        // The toast text comes from a string resource id; failures to show the
                        // toast are ignored.
                        Toast toast = Toast.makeText(W4fMaptripService.this, 2131689981, Toast.LENGTH_LONG);
                        toast.show();
                    } catch (Throwable ttt) {
                    }
                }

                Log.w("w4f2:MaptripService", "w4f2:MaptripService infoMsg: SERVER_IS_CLOSING! Destroying instance (without restarting and without destroying listeners and threads)");
                try {
                    // Only the holder is destroyed; the listener and timers stay in place. The
                    // fields below are reset so the next getIWService call schedules a fresh init.
                    IWServiceHolder.destroyInstance();
                } catch (Throwable t) {
                }
                try {
                    destinationRemovePending = false;
                    iwService = null;
                    iwInitCount = 0;
                    setGpsEnabled(true);
                    onRoutingFlagChanged(false);
                    initRunning = false;
                    iwService = null;
                    bindState = null;
                    reComputeCount = 0;
                    routingInProgress = false;
                    destinationRemovePending = false;
                } catch (Throwable tt) {
                    Log.w("w4f2:MaptripService", "w4f2:MaptripService infoMsg: SERVER_IS_CLOSING : m_naviService.onDestroy() failed with exception " + tt.getMessage());
                }
            } else if (messageType == Info.MAPTRIP_STARTED.getIntVal()) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService maptrip started. Assume that API is NOT connected. Calling getBinder().restartInterface");
                try {
                    // A pending show-server watchdog is cancelled first, because the interface is
                    // restarted below anyway.
                    if (showServerRunner != null)
                        getHandler().removeCallbacks(showServerRunner);
                } catch (Throwable err) {
                    Log.e("w4f2:MaptripService", "w4f2:MaptripService infoMsg: MAPTRIP_STARTED error stopping showServerRunner: " + err.getMessage());
                }
                showServerRunner = null;
                String tournr = null;
                int serialnr = -1;
                if (getDestination() != null) {
                    tournr = getDestination().tourNr;
                    serialnr = getDestination().serialNr;
                }
                getNaviBinder().restartInterface(tournr, serialnr);
            } else if (messageType == Info.MAPTRIP_WAS_RESTORED.getIntVal()) {
                Log.e("w4f2:MaptripService", "w4f2:MaptripService MAPTRIP_WAS_RESTORED. isNavigationComputationStartedByW4f = " + navigationStarted + " routingInProgress = " + routingInProgress);
                // The chain is not rerun from stopNavigation while a computation is under way, so
                // running routing is not interrupted.
                if (navigationStarted && !routingInProgress) {
                    Log.d("w4f2:MaptripService", "w4f2:MaptripService MAPTRIP_WAS_RESTORED; isNavigationComputationStartedByW4f true; routingInProgress false: Call Navigation.stopNavigation()");
                    setStep(1);
                    Navigation.stopNavigation();
                } else {
                    Log.d("w4f2:MaptripService", "w4f2:MaptripService MAPTRIP_WAS_RESTORED but no new computation was ordered by tourapp. NOP");
                }
            }
            if (DeliveryState.naviBroadcastEnabled) {
                Intent intent = new Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodInfoMsg.ordinal());
                intent.putExtra("messageType", messageType);
                intent.putExtra("param", param);

                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }

        /**
         * Periodic progress from the navigation app. Without a destination, it only asks for the
         * current destination. Otherwise it clears desired coordinates marked outdated once a
         * positive remaining distance arrives, and stores the remaining time and distance on the
         * destination. sendEtaConditional then decides whether to send an ETA.
         */
        @Override
        public void statusInfo(double latitude, double longitude, double metersToDestination, double remainingTimeInSeconds) {
            if (getDestination() == null) {
                Navigation.getCurrentDestination();
                return;
            }
            // Values below 0.01 on both axes count as missing desired coordinates. This only
            // produces a warning.
            if (Math.abs(getDestination().desiredLatitude) < 0.01 && Math.abs(getDestination().desiredLongitude) < 0.01) {
                if (getDestination().tourNr != null && getDestination().serialNr >= 0) {
                    Log.w("w4f2:MaptripService", "w4f2:MaptripService statusInfo: NO desired lat/lon set for Tour " + getDestination().tourNr + " ; serial " + getDestination().serialNr + "");
                } else {
                    Log.w("w4f2:MaptripService", "w4f2:MaptripService statusInfo: NO Tour set in getCurrentDestination!!");
                }
            }
            Log.v("w4f2:MaptripService", "w4f2:MaptripService statusInfo: pos=(" + latitude + ";" + longitude + ") metersToDest=" + metersToDestination + " secondsToDest=" + remainingTimeInSeconds);
            if (metersToDestination > 0 && getDestination().desiredOutdated) {
                getDestination().setDesiredCoordinates(getDbService(), 0, 0);
            }

            // Seconds and meters are truncated to int; for example, 125.9 s and 980.4 m become 125
            // and 980.
            getDestination().setRemaining((int) remainingTimeInSeconds, (int) metersToDestination);
            sendEtaConditional();

            if (DeliveryState.naviBroadcastEnabled) {
                android.content.Intent intent = new android.content.Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodStatusInfo.ordinal());
                intent.putExtra("latitude", latitude);
                intent.putExtra("longitude", longitude);
                intent.putExtra("metersToDestination", metersToDestination);
                intent.putExtra("remainingTimeInSeconds", remainingTimeInSeconds);
                intent.putExtra("tour_nr", getDestination().tourNr);
                intent.putExtra("serial_nr", getDestination().serialNr);
                // The broadcast destination uses the navigation app's coordinates when their
                // absolute values sum to more than 0.001, and otherwise falls back to the desired
                // coordinates.
                if (Math.abs(getDestination().currentNaviLatitude) + Math.abs(getDestination().currentNaviLongitude) > 0.001) {
                    intent.putExtra("dest_lat", getDestination().currentNaviLatitude);
                    intent.putExtra("dest_lon", getDestination().currentNaviLongitude);
                } else {
                    intent.putExtra("dest_lat", getDestination().desiredLatitude);
                    intent.putExtra("dest_lon", getDestination().desiredLongitude);
                }

                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }

        /**
         * Unlike appendDestinationCoordinateResult, this handler starts no route computation; it
         * only rebroadcasts.
         */
        @Override
        public void appendGeocodedDestinationResult(int requestID, int indexWhereAppended, int returnCode) {
            Log.d("w4f2:MaptripService", "w4f2:MaptripService appendGeocodedDestinationResult");
            if (handleNotInit(returnCode)) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService NOT INIT returnCode on appendGeocodedDestinationResult");
                return;
            }
            if (DeliveryState.naviBroadcastEnabled) {
                Intent intent = new Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodAppendGeocodedDestinationResult.ordinal());
                intent.putExtra("requestID", requestID);
                intent.putExtra("returnCode", returnCode);
                intent.putExtra("indexWhereAppended", indexWhereAppended);
                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }
        /**
         * Same start guard as insertDestinationCoordinateResult, applied to an inserted geocoded
         * destination.
         */
        @Override
        public void insertGeocodedDestinationResult(int requestID, int returnCode) {
            Log.d("w4f2:MaptripService", "w4f2:MaptripService insertGeocodedDestinationResult");
            if (handleNotInit(returnCode)) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService NOT INIT returnCode on insertGeocodedDestinationResult");
                return;
            }
            if (returnCode == ApiError.OK.getIntVal()) {
                if (!routingInProgress) {
                    Log.e("w4f2:MaptripService", "w4f2:MaptripService insertGeocodedDestinationResult: Calling startAlternativeNavigation routingInProgress true");

                    routingInProgress = true;
                    setStep(4);
                    Navigation.startAlternativeNavigation();
                } else {
                    Log.e("w4f2:MaptripService", "w4f2:MaptripService insertGeocodedDestinationResult: routing in progress. NOT calling startAlternativeNavigation()");
                }
            }

            if (DeliveryState.naviBroadcastEnabled) {
                Intent intent = new Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodInsertGeocodedDestinationResult.ordinal());
                intent.putExtra("requestID", requestID);
                intent.putExtra("returnCode", returnCode);
                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }
        @Override
        public void startSimulationResult(int requestID, int returnCode) {
            if (handleNotInit(returnCode)) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService NOT INIT returnCode on startSimulationResult");
                return;
            }
            if (DeliveryState.naviBroadcastEnabled) {
                android.content.Intent intent = new android.content.Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodStartSimulationResult.ordinal());
                intent.putExtra("requestID", requestID);
                intent.putExtra("returnCode", returnCode);

                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }
        @Override
        public void startRouteFromFileResult(int requestID, int returnCode) {
            if (handleNotInit(returnCode)) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService NOT INIT returnCode on startRouteFromFileResult");
                return;
            }
            if (DeliveryState.naviBroadcastEnabled) {
                Intent intent = new Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodStartRouteFromFileResult.ordinal());
                intent.putExtra("requestID", requestID);
                intent.putExtra("returnCode", returnCode);

                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }

        @Override
        public void sendTextResult(int requestID, int returnCode) {
            if (handleNotInit(returnCode)) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService NOT INIT returnCode on sendTextResult");
                return;
            }
            if (DeliveryState.naviBroadcastEnabled) {
                Intent intent = new Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodSendTextResult.ordinal());
                intent.putExtra("requestID", requestID);
                intent.putExtra("returnCode", returnCode);

                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }

        /**
         * Errors are only rebroadcast, with the failing command's label in the "command" extra.
         */
        @Override
        public void onError(int requestID, String label, int returnCode) {
            Log.d("w4f2:MaptripService", "w4f2:MaptripService onError");
            if (handleNotInit(returnCode)) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService NOT INIT returnCode on onError");
                return;
            }
            if (DeliveryState.naviBroadcastEnabled) {
                Intent intent = new Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodOnError.ordinal());
                intent.putExtra("requestID", requestID);
                intent.putExtra("returnCode", returnCode);
                intent.putExtra("command", label);

                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }

        /**
         * Answer to Api.showServer from bringToFrontExt. On OK, it marks the server as shown and
         * cancels the 5 s showServerRunner, so showServerTimeout does not restart the interface.
         * The runner reference is cleared even if removing the callback throws.
         */
        @Override
        public void showServerResult(int requestID, int returnCode) {
            Log.w("w4f2:MaptripService", "w4f2:MaptripService showServerResult returnCode=" + returnCode);
            if (handleNotInit(returnCode)) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService NOT INIT returnCode on showServerResult");
                return;
            }

            if (returnCode == ApiError.OK.getIntVal()) {
                maptripStarted = true;
                serverShown = true;
                try {
                    if (showServerRunner != null) {
                        getHandler().removeCallbacks(showServerRunner);
                        Log.w("w4f2:MaptripService", "w4f2:MaptripService showServerRunner has been removed from callbacks.. 5sec timeout MUST NOT HAPPEN!");
                        showServerRunner = null;
                    }

                } catch (Throwable errx) {
                    try {
                        Log.e("w4f2:MaptripService", "w4f2:MaptripService exception on halting showServertimer:" + errx.getMessage());
                    } finally {
                        showServerRunner = null;
                    }
                }
            }
            if (DeliveryState.naviBroadcastEnabled) {
                Intent intent = new Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodShowServerResult.ordinal());
                intent.putExtra("requestID", requestID);
                intent.putExtra("returnCode", returnCode);
                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }

        /**
         * Answer to startAlternativeNavigation. If this service did not request the route, a
         * success only triggers a destination check. Otherwise WAITING_FOR_UI pauses all watchdogs
         * while the user picks a route, and ROUTING is retried up to three times before the
         * destination is marked failed. OK moves to step 5, clears the request flags, the
         * watchdogs and the stored failure keys, and asks for the current destination.
         */
        @Override
        public void startAlternativeNavigationResult(int requestID, int returnCode) {
            Log.w("w4f2:MaptripService", "w4f2:MaptripService x+x+x startAlternativeNavigationResult returnCode=" + returnCode + " x+x+x");
            if (!navigationStarted) {
                if (returnCode == 0) {
                    Log.w("w4f2:MaptripService", "w4f2:MaptripService startAlternativeNavigationResult from Maptrip UI.. this is no Delivery action! Check current navi destination to compare to delivery destination..");
                    Navigation.getCurrentDestination();
                }
            } else {
                if (handleNotInit(returnCode)) {
                    Log.w("w4f2:MaptripService", "w4f2:MaptripService NOT INIT returnCode on startAlternativeNavigationResult");
                    return;
                }

                // All three runners are cancelled; otherwise runRecompute would repeat step 4 or
                // restart the interface while the user is choosing.
                if (returnCode == ApiError.WAITING_FOR_UI.getIntVal()) {
                    waitingForRouteChoice = true;
                    Log.w("w4f2:MaptripService", "w4f2:MaptripService startAlternativeNavigationResult ApiError WAITING_FOR_UI. Canceling timer to allow time to choose alternative routes");
                    try {
                        if (recomputeRunner != null) {
                            getHandler().removeCallbacks(recomputeRunner);

                            Log.w("w4f2:MaptripService", "w4f2:MaptripService startAlternativeNavigationResult: ApiError WAITING_FOR_UI removeCallbacks(reComputeRunner)");
                            reComputeCount = 0;
                        }
                        if (recomputeTimerRunner != null) {
                            getHandler().removeCallbacks(recomputeTimerRunner);
                        }
                        if (resetRunner != null) {
                            getHandler().removeCallbacks(resetRunner);
                        }
                    } catch (Throwable t) {
                        Log.e("w4f2:MaptripService", "w4f2:MaptripService startAlternativeNavigationResult: error: " + t.getMessage());
                    }

                } else {
                    if (returnCode == ApiError.ROUTING.getIntVal()) {
                        // routingErrorCount is incremented before the comparison: the 1st, 2nd and
                        // 3rd ROUTING answers retry, and the 4th gives up. Only startRouting and
                        // onDestroy reset it.
                        if (++routingErrorCount < 4) {
                            if (navigationStarted) {
                                // If the failure follows an append (step 3), the whole interface
                                // restarts from step 0. Otherwise the desired coordinates are
                                // appended again as step 3, provided the destination is not
                                // flagged.
                                if (getStep() == 3) {
                                    Log.w("w4f2:MaptripService", "w4f2:MaptripService startAlternativeNavigationResult ApiError.ROUTING count = " + routingErrorCount + " try restart API (up to 3x)");
                                    String tournr = null;
                                    int serialnr = -1;
                                    if (getDestination() != null) {
                                        tournr = getDestination().tourNr;
                                        serialnr = getDestination().serialNr;
                                    }
                                    setStep(0);
                                    getNaviBinder().restartInterface(tournr, serialnr);
                                } else if (!isDestinationFlagged()) {
                                    setStep(3);
                                    Log.w("w4f2:MaptripService", "w4f2:MaptripService startAlternativeNavigationResult ApiError.ROUTING count = " + routingErrorCount + " No coordinates appended. call  Navigation.appendDestinationCoordinate");
                                    Navigation.appendDestinationCoordinate(getDestination().desiredLatitude, getDestination().desiredLongitude);
                                }
                            }
                        } else {
                            // routing failed repeatedly: give up on this destination
                            Log.e("w4f2:MaptripService", "w4f2:MaptripService startAlternativeNavigationResult ApiError.ROUTING count = " + routingErrorCount + " Set Destination failed. Show error toast.");
                            try {
                                // The toast text comes from a string resource id; failures to show
                                // the toast are ignored.
                                Toast toast = Toast.makeText(W4fMaptripService.this, 2131689775, Toast.LENGTH_LONG);
                                toast.show();
                            } catch (Throwable tt) {
                            }

                            // Giving up clears the route-choice wait and the watchdogs, marks the
                            // destination failed through markFailed, and resets the routing flags.
                            waitingForRouteChoice = false;

                            if (recomputeRunner != null) {
                                try {
                                    if (recomputeRunner != null) {
                                        Log.d("w4f2:MaptripService", "w4f2:MaptripService startAlternativeNavigationResult ApiError.ROUTING removeCallbacks for reComputeRunner");

                                        getHandler().removeCallbacks(recomputeRunner);

                                        reComputeCount = 0;
                                    }
                                    if (recomputeTimerRunner != null) {
                                        getHandler().removeCallbacks(recomputeTimerRunner);
                                    }
                                    if (resetRunner != null) {
                                        getHandler().removeCallbacks(resetRunner);
                                    }

                                } catch (Throwable t) {
                                    Log.e("w4f2:MaptripService", "w4f2:MaptripService startAlternativeNavigationResult: error(2): " + t.getMessage());
                                }
                            }
                            getDestination().markFailed(getDbService(), null, null);
                            try {
                                routingInProgress = false;
                                setGpsEnabled(true);
                                onRoutingFlagChanged(false);
                                Log.d("w4f2:MaptripService", "w4f2:MaptripServiceROUTING answer to startAlternativeNavigationResult. Set failed. setDestinationStarted = false");
                            } catch (Throwable th3) {
                                Log.e("w4f2:MaptripService", "w4f2:MaptripService startAlternativeNavigationResult: error(3): " + th3.getMessage());
                            }
                        }
                    }

                    if (returnCode == ApiError.OK.getIntVal()) {
                        setStep(5);
                        // Clearing navigationStarted marks the request as fulfilled. From then on,
                        // stop and start answers are handled as actions the user took in the
                        // navigation app.
                        navigationStarted = false;
                        userActionInit = false;
                        Log.d("w4f2:MaptripService", "w4f2:MaptripService startAlternativeNavigationResult OK. Set isNavigationComputationStartedByW4f to false.");

                        waitingForRouteChoice = false;
                        try {
                            if (recomputeRunner != null) {
                                getHandler().removeCallbacks(recomputeRunner);
                                Log.d("w4f2:MaptripService", "w4f2:MaptripService startAlternativeNavigationResult OK. removeCallbacks(reComputeRunner)");
                                reComputeCount = 0;
                            }
                            if (recomputeTimerRunner != null) {
                                getHandler().removeCallbacks(recomputeTimerRunner);
                            }
                            if (resetRunner != null) {
                                getHandler().removeCallbacks(resetRunner);
                            }
                        } catch (Throwable t) {
                            Log.e("w4f2:MaptripService", "w4f2:MaptripService startAlternativeNavigationResult: error(4): " + t.getMessage());
                        }

                        // Requests the active destination index, so getCurrentDestinationResult
                        // and getDestinationCoordinateResult can link the running route to the
                        // tour position.
                        Navigation.getCurrentDestination();

                        Log.d("w4f2:MaptripService", "w4f2:MaptripServicex+x+x startAlternativeNavigationResult: Route wurde berechnet.. Updates sollten nun kommen (wenn Gps da ist)x+x+x");
                        // The desired coordinates are cleared once the route is running.
                        getDestination().setDesiredCoordinates(getDbService(), 0, 0);
                        try {
                            // Resets the stored failure record to an empty tour number, serial -2
                            // and zero coordinates.
                            getDbService().putStringValue("failed_navi_tournr", "");
                            getDbService().putIntValue("failed_navi_serialnr", -2);
                            getDbService().putFloatValue("failed_navi_lat", 0.0F);
                            getDbService().putFloatValue("failed_navi_lon", 0.0F);
                        } catch (Throwable err) {
                            Log.e("w4f2:MaptripService", "w4f2:MaptripService startAlternativeNavigationResult: error(5): " + err.getMessage());
                        }

                        routingInProgress = false;
                        setGpsEnabled(true);
                        onRoutingFlagChanged(false);
                        Log.d("w4f2:MaptripService", "w4f2:MaptripServiceOK answer to startAlternativeNavigationResult. Delete failed coordinate settings. setDestinationStarted = false, setDestinationFinished = true");
                    }
                    // Only answers to requests made by this service are rebroadcast; answers to
                    // user-started navigation are not forwarded.
                    if (DeliveryState.naviBroadcastEnabled) {
                        android.content.Intent intent = new android.content.Intent("NaviBackgroundService");
                        intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodStartNavigationResult.ordinal());
                        intent.putExtra("requestID", requestID);
                        intent.putExtra("returnCode", returnCode);

                        intent.setPackage(W4fMaptripService.this.getPackageName());
                        W4fMaptripService.this.sendBroadcast(intent);
                    }
                }
            }
        }

        /**
         * Answer for step 1. If this service did not request the stop, the user stopped navigation
         * in the navigation app. The navigation coordinates are then cleared, destinations
         * removed, watchdogs cancelled and a delayed destination check scheduled, with no
         * rebroadcast. Otherwise OK continues with removeAllDestinationCoordinates (step 2), while
         * NO_DESTINATION skips the removal and goes straight to appending or geocoding.
         */
        @Override
        public void stopNavigationResult(int requestID, int returnCode) {
            Log.d("w4f2:MaptripService", "w4f2:MaptripService stopNavigationResult returncode=" + returnCode);
            if (handleNotInit(returnCode)) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService NOT INIT returnCode on stopNavigationResult");
                return;
            }
            if (!navigationStarted) {
                try {
                    if (getDestination() != null) {
                        getDestination().currentNaviLatitude = 0;
                        getDestination().currentNaviLongitude = 0;
                        Log.d("w4f2:MaptripService", "w4f2:MaptripService Maptrip UI stoppes Navigation. This is NOT a Delivery plugin action (User may start his own route). RESET currentPosition.currentNaviLatitude/Longitude AND Navigation.removeAllDestinationCoordinates");

                        // Done only when a destination exists. The removal answer arrives in
                        // removeAllDestinationCoordinatesResult, which clears the desired
                        // coordinates because navigationStarted is false.
                        setStep(2);
                        Navigation.removeAllDestinationCoordinates();
                    }
                } catch (Throwable err) {
                    Log.e("w4f2:MaptripService", "w4f2:MaptripService stopNavigationResult: error(1): " + err.getMessage());
                }

                try {
                    if (recomputeRunner != null) {
                        Log.d("w4f2:MaptripService", "w4f2:MaptripService stopNavigationResult  removeCallbacks(reComputeRunner) computation NOT started by w4f");

                        getHandler().removeCallbacks(recomputeRunner);
                        reComputeCount = 0;
                    }
                    if (recomputeTimerRunner != null) {
                        getHandler().removeCallbacks(recomputeTimerRunner);
                    }
                    if (resetRunner != null) {
                        getHandler().removeCallbacks(resetRunner);
                    }
                } catch (Throwable err) {
                    try {
                        Log.e("w4f2:MaptripService", "w4f2:MaptripService stopNavigationResult error stopping reComputeTimer when user deleted route: " + err.getMessage());
                    } finally {
                        recomputeRunner = null;
                        recomputeTimerRunner = null;
                        resetRunner = null;
                    }
                }
                // The runners are nulled after cancelling so that startRecomputeTimer, which
                // returns early while recomputeRunner is non-null, can create a new one later.
                recomputeRunner = null;
                recomputeTimerRunner = null;
                resetRunner = null;

                // Schedules a single destination check 3 s from now.
                startCyclicCheckDestination();
                return;
            } else if (returnCode == ApiError.OK.getIntVal()) {
                maptripStarted = true;

                // A stop while a route choice is pending means the user cancelled the choice, so
                // routing state is reset before the usual removal step.
                if (waitingForRouteChoice) {
                    waitingForRouteChoice = false;
                    routingInProgress = false;
                    setGpsEnabled(true);
                    onRoutingFlagChanged(false);
                    Log.d("w4f2:MaptripService", "w4f2:MaptripService user canceled routing instead of choosing a route!");
                }

                try {
                    // destinationRemovePending blocks a second removal while one is unanswered,
                    // and step 3 means an append is already out. In both cases nothing is sent.
                    if (!destinationRemovePending && getStep() != 3) {
                        Log.w("w4f2:MaptripService", "w4f2:MaptripService X|X stopNavigationResult: OK. Call Navigation.removeAllDestinationCoordinates() X|X");
                        destinationRemovePending = true;
                        setStep(2);
                        Navigation.removeAllDestinationCoordinates();
                    } else {
                        Log.w("w4f2:MaptripService", "w4f2:MaptripService X|X stopNavigationResult: OK. removeAllDestinationCoordinates has been called. NOP. X|X");
                    }
                } catch (Throwable err) {
                    Log.e("w4f2:MaptripService", "w4f2:MaptripService stopNavigationResult: error(2): " + err.getMessage());
                }
            }

            // Evaluated independently of the branches above, so it handles every NO_DESTINATION
            // answer that arrives while navigationStarted is set.
            if (returnCode == ApiError.NO_DESTINATION.getIntVal()) {
                if (navigationStarted) {
                    Log.w("w4f2:MaptripService", "w4f2:MaptripService X|X stopNavigationResult: NO_DESTINATION. Checking if new pos is available X|X");
                    try {
                        if (!routingInProgress && getDestination() != null) {
                            if (!isDestinationFlagged()) {
                                Log.w("w4f2:MaptripService", "w4f2:MaptripService X|X stopNavigationResult: NO_DESTINATION. removeAllDestinationCoordinates has already been called. Now set new Destination X|X");
                                if (getDestination().hasCoordinates()) {
                                    if (getStep() == 3) {
                                        Log.w("w4f2:MaptripService", "w4f2:MaptripService stopNavigationResult:  append seems to have already been called. NOP!");
                                    }
                                    else if (!isDestinationFlagged()) {
                                        setStep(3);
                                        Log.w("w4f2:MaptripService", "w4f2:MaptripService X|X stopNavigationResult: NO_DESTINATION. Now calling appendDestinationCoordinate to " + getDestination().desiredLatitude + " ; " + getDestination().desiredLongitude);
                                        Navigation.appendDestinationCoordinate(getDestination().desiredLatitude, getDestination().desiredLongitude);
                                    }
                                } else {
                                    // no coordinates known: let maptrip geocode the address
                                    Log.w("w4f2:MaptripService", "w4f2:MaptripService X|X stopNavigationResult: NO_DESTINATION. removeAllDestinationCoordinates has already been called. No Coordinates: calling Geocoder.geocodeAddress");

                                    Geocoder.geocodeAddress(AddressFormatter.formatCountry(getDestination().country), getDestination().city, getDestination().district, getDestination().zipCode, getDestination().street, getDestination().houseNr);
                                }
                            } else {
                                Log.w("w4f2:MaptripService", "w4f2:MaptripService X|X stopNavigationResult: NO_DESTINATION. Desired dest is failed..");
                                // A flagged destination is not retried; the watchdogs are
                                // cancelled instead.
                                try {
                                    if (recomputeRunner != null) {
                                        getHandler().removeCallbacks(recomputeRunner);
                                        Log.w("w4f2:MaptripService", "w4f2:MaptripService stopNavigationResult: NO_DESTINATION removeCallbacks(reComputeRunner)");
                                        reComputeCount = 0;
                                    }
                                    if (recomputeTimerRunner != null) {
                                        getHandler().removeCallbacks(recomputeTimerRunner);
                                    }
                                    if (resetRunner != null) {
                                        getHandler().removeCallbacks(resetRunner);
                                    }
                                } catch (Throwable err) {
                                    Log.e("w4f2:MaptripService", "w4f2:MaptripService stopNavigationResult: error(3): " + err.getMessage());
                                }
                            }

                        } else {
                            if (routingInProgress) {
                                Log.w("w4f2:MaptripService", "w4f2:MaptripService X|X stopNavigationResult: NO_DESTINATION. But routing is in progress..");
                            }
                            if (getDestination() == null) {
                                Log.w("w4f2:MaptripService", "w4f2:MaptripService X|X stopNavigationResult: NO_DESTINATION. There is no Destination set (0.0,0.0)");
                            }
                        }

                    } catch (Throwable tt) {
                        Log.e("w4f2:MaptripService", "w4f2:MaptripService exception on stopNavigationResult: " + tt.getMessage() + ": " + tt.getMessage());
                        Log.e("w4f2:MaptripService", "w4f2:MaptripService stopNavigationResult: error(4): " + tt.getMessage());
                    }
                }
            }

            if (DeliveryState.naviBroadcastEnabled) {
                Intent intent = new Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodStopNavigationResult.ordinal());
                intent.putExtra("requestID", requestID);
                intent.putExtra("returnCode", returnCode);

                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }

        @Override
        public void newRouteAvailable() {
            Log.d("w4f2:MaptripService", "w4f2:MaptripService newRouteAvailable");

            if (DeliveryState.naviBroadcastEnabled) {
                android.content.Intent intent = new android.content.Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodNewRouteAvailable.ordinal());

                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }

        /**
         * Only logs and rebroadcasts; no state is reset here.
         */
        @Override
        public void stopServerResult(int requestID, int returnCode) {
            Log.e("w4f2:MaptripService", "w4f2:MaptripService stopServerResult! This should NOT happen?! Returncode=" + returnCode);
            if (handleNotInit(returnCode)) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService NOT INIT returnCode on stopServerResult");
                return;
            }
            if (DeliveryState.naviBroadcastEnabled) {
                android.content.Intent intent = new android.content.Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodStopServerResult.ordinal());
                intent.putExtra("requestID", requestID);
                intent.putExtra("returnCode", returnCode);

                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }


        /**
         * A non-OK answer is only logged; the custom functions are not re-sent.
         */
        @Override
        public void customFunctionResult(int requestID, String function, String arg2, int returnCode) {
            Log.d("w4f2:MaptripService", "w4f2:MaptripService customFunctionResult: arg1=" + function + " arg2 = 2");
            if (handleNotInit(returnCode)) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService NOT INIT returnCode on customFunctionResult");
                return;
            }
            if (returnCode != ApiError.OK.getIntVal()) {
                Log.e("w4f2:MaptripService", "w4f2:MaptripService customFunctionResult returned an error = " + returnCode);
            }
            if (DeliveryState.naviBroadcastEnabled) {
                android.content.Intent intent = new android.content.Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodCustomFunctionResult.ordinal());
                intent.putExtra("requestID", requestID);
                intent.putExtra("arg1", function);
                intent.putExtra("arg2", arg2);
                intent.putExtra("returnCode", returnCode);

                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }

        /**
         * Only logs how many address candidates were found; the coordinates themselves are handled
         * in getGeocodedAddressResult.
         */
        @Override
        public void geocodeAddressResult(int requestID, int numberOfResults, int returnCode) {
            if (numberOfResults == 0) {
                Log.e("w4f2:MaptripService", "w4f2:MaptripService geocodeAddressResult: no location found for address!");
            } else if (numberOfResults == 1) {
                Log.d("w4f2:MaptripService", "w4f2:MaptripService geocodeAddressResult: address has been found (no alternatives)");
            } else {
                Log.d("w4f2:MaptripService", "w4f2:MaptripService geocodeAddressResult: " + numberOfResults + " different possible destinations have been found");
            }
            if (DeliveryState.naviBroadcastEnabled) {
                android.content.Intent intent = new android.content.Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodGeocodeAddressResult.ordinal());
                intent.putExtra("requestID", requestID);
                intent.putExtra("numberOfResults", numberOfResults);
                intent.putExtra("returnCode", returnCode);

                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }

        @Override
        public void getGeocodedAddressResult(int requestID, int returnCode, double latitude, double longitude, String country, String city, String district, String ZIPCode, String streetName, String houseNumber) {
            // Coordinates whose absolute values sum to 0.001 or less count as not found. A hit is
            // copied into a new NaviPosition that keeps the current destination's tour and serial,
            // and is passed to onCoordinateForAddressResult.
            if (returnCode == ApiError.OK.getIntVal() && (Math.abs(latitude) + Math.abs(longitude)) > 0.001) {
                Log.d("w4f2:MaptripService", "w4f2:MaptripService getGeocodedAddressResult found coordinates for address now starting navigation");
                if (getDestination() != null) {
                    NaviPosition geoCodedPos = new NaviPosition(getDestination().tourNr, getDestination().serialNr, latitude, longitude, country, city, ZIPCode, streetName, houseNumber);
                    onCoordinateForAddressResult(geoCodedPos);
                }
            }
            if (DeliveryState.naviBroadcastEnabled) {
                android.content.Intent intent = new android.content.Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodGetGeocodedAddressResult.ordinal());
                intent.putExtra("requestID", requestID);
                intent.putExtra("returnCode", returnCode);
                intent.putExtra("latitude", latitude);
                intent.putExtra("longitude", longitude);

                intent.putExtra("country", country);
                intent.putExtra("city", city);
                intent.putExtra("district", district);
                intent.putExtra("zipCode", ZIPCode);
                intent.putExtra("street", streetName);
                intent.putExtra("houseNr", houseNumber);

                intent.setPackage(W4fMaptripService.this.getPackageName());
                W4fMaptripService.this.sendBroadcast(intent);
            }
        }
    }


    /**
     * Watchdog created by startRecomputeTimer and reposted by runRecompute; non-null means a
     * watchdog chain is active. It is cancelled on WAITING_FOR_UI, on success, when routing gives
     * up and when the user stops navigation. It is nulled when recomputing stops for lack of a
     * destination.
     */
    private Runnable recomputeRunner = null;
    private final boolean isPeriodicDestinationCheckActive = false;
    /**
     * True from the moment stopNavigationResult sends removeAllDestinationCoordinates until the
     * answer arrives. It guards against a second removal or an append in between.
     */
    boolean destinationRemovePending = false;
    private final boolean debugMode = false;
    /**
     * Ensures an init is scheduled, then sends the package, activity and callAppOnExit custom
     * functions. recomputeTimerTick uses it 1 s after a restart; applyCustomFunctionsAndRestart
     * does the same after showServerTimeout.
     */
    private void applyCustomFunctionsAndStart() {
        getIWService(userActionInit);
        Api.customFunction("packageName", "com.dalvolio.oner.lifa");
        Api.customFunction("className", mainActivityName2);
        Api.customFunction("callAppOnExit", "true");
        Log.d("w4f2:MaptripService", "w4f2:MaptripService customFunction called (2)..");
    }

    private void applyCustomFunctionsAndRestart() {
        getIWService(userActionInit);
        Api.customFunction("packageName", "com.dalvolio.oner.lifa");
        Api.customFunction("className", mainActivityName2);
        Api.customFunction("callAppOnExit", "true");
        Log.d("w4f2:MaptripService", "w4f2:MaptripService customFunction called (1)..");
    }

    /**
     * Number of full restarts runRecompute has done since the last reset. Each one lengthens the
     * watchdog delay by 2 s, and from 4 on recomputeTimerTick stops re-requesting navigation.
     */
    private int reComputeCount = 0;
    /**
     * Watchdog body. It runs 10 s, plus 2 s per full restart, after a step was sent without the
     * chain reaching step 5. While the current step has been repeated at most three times, it
     * re-sends that step's call and reposts itself. Otherwise it restarts the interface, schedules
     * an init after 500 ms and a new navigation request after 2 s, and reposts itself with a
     * longer delay.
     */
    private void runRecompute() {
        if (getStep() == 5) {
            Log.w("w4f2:MaptripService", "w4f2:MaptripService reComputeRunner: navigation already running ok, ending operation.");
            return;
        }
        // Step 0 is never repeated directly; a timeout during init always goes to the full restart
        // below.
        if (stepRepeatCount <= 3 && getStep() > 0) {
            // repeat the step that did not get an answer
            switch (getStep()) {
                case 1:
                    Log.d("w4f2:MaptripService", "w4f2:MaptripService reComputeRunner: repeating stopNavigation for " + stepRepeatCount + " time");
                    // Setting the unchanged step again raises stepRepeatCount. For example, the
                    // third repeat raises it to 4, so the next expiry takes the restart branch.
                    setStep(1);
                    Navigation.stopNavigation();
                    break;
                case 2:
                    Log.d("w4f2:MaptripService", "w4f2:MaptripService reComputeRunner: repeating removeAllDestinationCoordinates for " + stepRepeatCount + " time");
                    setStep(2);
                    Navigation.removeAllDestinationCoordinates();
                    break;
                case 3:
                    if (naviListener == null) {
                        Log.d("w4f2:MaptripService", "w4f2:MaptripService reComputeRunner: unable to repeat addDestinationCoordinates: m_internalListener null! re-Init everything!");
                        setStep(0);
                        getHandler().post(recomputeRunner);
                        return;
                    } else {
                        Log.d("w4f2:MaptripService", "w4f2:MaptripService reComputeRunner: repeating addDestinationCoordinates for " + stepRepeatCount + " time. Calling removeAllDestinationCoordinatesResult with OK to do it.");
                        setStep(3);
                        naviListener.removeAllDestinationCoordinatesResult(12345, ApiError.OK.getIntVal());
                    }
                    // falls through: start the navigation afterwards as well
                case 4:
                    Log.d("w4f2:MaptripService", "w4f2:MaptripService reComputeRunner: repeating startAlternativeNavigation for " + stepRepeatCount + " time");
                    setStep(4);
                    Navigation.startAlternativeNavigation();
                    break;
            }
            // Reposted every 10 s while repeating. Step 5, set by a successful
            // startAlternativeNavigationResult, ends the chain at the top of this method, as do
            // the cancellations in the result handlers.
            getHandler().postDelayed(recomputeRunner, 10000);
        } else {
            // TRY RECOMPUTE ENTIRELY AGAIN:
            if (getStep() == 0) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService reComputeRunner: timeout on init. restart init.");
            } else {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService reComputeRunner: timeout on Step " + getStep() + " repeated " + stepRepeatCount + " without success. Re-init everything.");
            }

            // Example: after two full restarts reComputeCount is 2, and the next watchdog fires
            // after 10000 + 2·2000 = 14000 ms.
            reComputeCount++;
            setStep(0);
            // A full restart happens only when there are coordinates to route to; otherwise the
            // watchdog chain ends and navigationStarted is cleared.
            if (getDestination() != null && getDestination().hasCoordinates()) {
                String tour = getDestination().tourNr;
                int serial = getDestination().serialNr;
                // The watchdog is reposted before restartInterface, so a restart that never gets
                // an answer is itself retried.
                getHandler().postDelayed(recomputeRunner, 10000 + (reComputeCount * 2000L));

                getNaviBinder().restartInterface(tour, serial);

                // restartFromReset re-inits after 500 ms, and recomputeTimerTick re-requests
                // navigation after 2 s.
                resetRunner = new Runnable() {
                    @Override
                    public void run() {
                        restartFromReset();
                    }
                };
                recomputeTimerRunner = new Runnable() {
                    @Override
                    public void run() {
                        recomputeTimerTick();
                    }
                };

                getHandler().postDelayed(resetRunner, 500);

                getHandler().postDelayed(recomputeTimerRunner, 2000);
            } else {
                recomputeRunner = null;
                navigationStarted = false;
                Log.w("w4f2:MaptripService", "w4f2:MaptripService reComputing stopped: no destination or no coordinated: no need to force computation..");
            }
        }
    }

    /**
     * Runner posted 500 ms after a full restart in runRecompute to call getIWService;
     * restartFromReset clears it when it runs.
     */
    private Runnable resetRunner = null;
    /**
     * Runner posted 2 s after a full restart to re-request navigation; recomputeTimerTick clears
     * it when it runs.
     */
    private Runnable recomputeTimerRunner = null;
    /**
     * 5 s watchdog for Api.showServer, created by startShowServerTimer and cancelled by an OK
     * showServerResult or by MAPTRIP_STARTED.
     */
    private Runnable showServerRunner = null;
    /**
     * Consecutive ROUTING failures of startAlternativeNavigation, counted in
     * startAlternativeNavigationResult.
     */
    int routingErrorCount = 0;
    /**
     * Time of the last SERVER_IS_CLOSING message, or -1 when none has arrived. Two within 60 s set
     * maptripProblem.
     */
    public long lastServerClosing = -1;

    /**
     * Starts the watchdog chain once; a second call while recomputeRunner exists does nothing, so
     * findServerResult may call it repeatedly. The first expiry comes after 10 s plus 2 s per
     * earlier full restart.
     */
    public void startRecomputeTimer() {
        if (recomputeRunner != null) {
            return;
        }
        recomputeRunner = new Runnable() {
            @Override
            public void run() {
                runRecompute();
            }
        };
        getHandler().postDelayed(recomputeRunner, 10000 + (reComputeCount * 2000L));
    }

    /**
     * Arms a single 5 s timeout for showServer and is ignored while one is pending.
     * showServerTimeout runs unless an OK answer cancels it first.
     */
    public void startShowServerTimer() {
        if (showServerRunner != null) {
            return;
        }

        showServerRunner = new Runnable() {
            @Override
            public void run() {
                showServerTimeout();
            }
        };
        getHandler().postDelayed(showServerRunner, 5000);
    }

    /**
     * Does nothing if showServerResult has already set serverShown. Otherwise it restarts the
     * interface with the destination's tour and serial. After 1 s it ensures an init and re-sends
     * the custom functions.
     */
    private void showServerTimeout() {
        if (serverShown) {
            Log.d("w4f2:MaptripService", "w4f2:MaptripService WTF! this shit should NOT execute! The runner should have been culled! No OP! runner null?" + (showServerRunner == null));
            return;
        }
        Log.w("w4f2:MaptripService", "w4f2:MaptripService No reaction to showServer after 5 sec waiting.. re-initializing Maptrip Api: getBinder().restartInterface");
        String tourNrForComputation = null;
        int serialNrForComputation = -1;
        if (getDestination() != null) {
            tourNrForComputation = getDestination().tourNr;
            serialNrForComputation = getDestination().serialNr;
        }
        getNaviBinder().restartInterface(tourNrForComputation, serialNrForComputation);
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                applyCustomFunctionsAndRestart();
            }
        }, 1000);
    }

    /**
     * Re-requests navigation to the current destination through the binder while reComputeCount is
     * 0 to 3; the logged wait matches the watchdog delay, for example 12 s for a count of 1. If
     * the request throws, it restarts the interface and re-sends the custom functions after 1 s.
     * recomputeTimerRunner is cleared in every case.
     */
    private void recomputeTimerTick() {
        try {
            if (reComputeCount < 4) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService reComputeTimer no navigation result after waiting " + (10 + reComputeCount * 2) + "seconds. Try #" + (reComputeCount + 1));
                if (getDestination() != null)
                    getNaviBinder().startNavigation(getDestination(), userActionInit);
                else {
                    Log.e("w4f2:MaptripService", "w4f2:MaptripService recomupte timer running without currentPosition set. WTF?!");
                }
            }
        } catch (Throwable err) {
            Log.e("w4f2:MaptripService", "w4f2:MaptripService reComputeTimer Exception on startNavigationToPosition! Restart maptrip api: getBinder().restartInterface. Err: " + err.getMessage());
            try {
                String tourNrForComputation = null;
                int serialNrForComputation = -1;
                if (getDestination() != null) {
                    tourNrForComputation = getDestination().tourNr;
                    serialNrForComputation = getDestination().serialNr;
                }
                getNaviBinder().restartInterface(tourNrForComputation, serialNrForComputation);
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        applyCustomFunctionsAndStart();
                    }
                }, 1000);
            } finally {
                recomputeTimerRunner = null;
            }
        } finally {
            recomputeTimerRunner = null;
        }
    }

    /**
     * Starts the API init once the DB is available, unless the fleet service is in or entering
     * deep slumber.
     */
    @Override
    public void onDbReady() {
        if (!Way4FleetControlService.isDeepSlumber && !Way4FleetControlService.deepSlumberPending) {
            initApi();
        } else {
            Log.e("w4f2:MaptripService", "w4f2:MaptripService onDbReady in or before deep slumber. NOP.");
        }
    }

    /**
     * Cancels the pending destination check if it has not finished; cancel(true) also interrupts
     * it while it runs.
     */
    public void stopCyclicCheckDestination() {
        if (checkFuture == null || checkFuture.isCancelled() || checkFuture.isDone())
            return;
        try {
            checkFuture.cancel(true);
        } catch (Throwable tt) {
            Log.e(LOG_TAG, "w4f2:MaptripService stopCyclicCheckDestination error :" + tt.getMessage());
        }
    }

    /**
     * Single-thread scheduler for destination checks. It is created lazily and shut down in
     * onDestroy.
     */
    ScheduledExecutorService checkExecutor = null;
    private Thread checkThread = null;
    /**
     * Handle of the last scheduled check, used to avoid scheduling a second one while it is
     * pending.
     */
    ScheduledFuture checkFuture = null;

    /**
     * Schedules one check 3 s from now on the executor's thread; the Thread object is only used as
     * a Runnable. The check does nothing during deep slumber, during routing, while the API is not
     * running or while a route choice is pending. Otherwise it either restarts the interface
     * because the previous coordinate request went unanswered, or records the request time and
     * sends getDestinationCoordinate(0), whose answer sets lastResponseTime.
     */
    public void startCyclicCheckDestination() {
        if (checkFuture != null && !checkFuture.isCancelled() && !checkFuture.isDone())
            return;
        if (checkExecutor == null)
            checkExecutor = Executors.newSingleThreadScheduledExecutor();
        checkThread = new Thread() {
            @Override
            public void run() {
                if (Way4FleetControlService.isDeepSlumber || Way4FleetControlService.deepSlumberPending) {
                    Log.d(LOG_TAG, "w4f2:MaptripService no check coordinates in deep slumber or deep slumber pre phase");
                    return;
                }
                if (!routingInProgress && IWServiceHolder.isRunning()) {
                    try {
                        if (waitingForRouteChoice) {
                            Log.v(LOG_TAG, "w4f2:MaptripService checkDestCoordinates not checking because user needs to choose alternatives first");
                            return;
                        }
                        Log.v(LOG_TAG, "w4f2:MaptripService checkDestCoordinates ping");
                        // a request older than 4 seconds without a response means the api connection is lost
                        if (lastRequestTime > 1676457500000L && !DbStatus.isTimeServerDirty() && (lastRequestTime - lastResponseTime) > 4000L) {
                            Log.e(LOG_TAG, "w4f2:MaptripService checkDestCoordinates: NO response over 4 Sek to destinationrequests. Assume Api has been killed/is no longer connected. ReInit Api.");
                            // Example: a request recorded at T with the last response at T − 5000
                            // ms gives 5000 > 4000, so both times are zeroed and the interface is
                            // restarted with the destination's tour and serial.
                            lastRequestTime = 0;
                            lastResponseTime = 0;
                            String tourNrForComputation = null;
                            int serialNrForComputation = -1;
                            if (getDestination() != null) {
                                tourNrForComputation = getDestination().tourNr;
                                serialNrForComputation = getDestination().serialNr;
                            }
                            getNaviBinder().restartInterface(tourNrForComputation, serialNrForComputation);
                        } else {
                            if (DbStatus.isTimeServerDirty()) {
                                Log.w(LOG_TAG, "w4f2:MaptripService checkDestCoordinates: timeserver dirty, do NOT register last request/response times!");
                                // A zero request time keeps the next check from comparing against
                                // an unreliable clock.
                                lastRequestTime = 0;
                            } else
                                lastRequestTime = DbStatus.getServerTime();
                            Navigation.getDestinationCoordinate(0);
                        }
                    } catch (Throwable err) {
                        Log.e(LOG_TAG, "w4f2:MaptripService cyclicCheckDestinationCoordinates error in getCurrentDestination: " + err.getMessage());
                    }
                }
            }
        };
        // A one-shot schedule, not a repeating one: another check runs only when
        // startCyclicCheckDestination is called again.
        checkFuture = checkExecutor.schedule(checkThread, 3, TimeUnit.SECONDS);
    }

    /**
     * Full reconnect. It destroys the holder, resets the connection and routing state and
     * bindState, then reruns the first-bind setup in onBind. Without a user action it stops after
     * the reset when no tour is active or the tour check throws.
     */
    @Override
    public void onRestartInterface(String tournr, int serialnr) {
        Log.d("w4f2:MaptripService", "w4f2:MaptripService restartInterfaceExt was called: IWService.destroyInstance is called, reset all state booleans to false. Next: onBind");
        try {
            IWServiceHolder.destroyInstance();
        } catch (Throwable tt) {
            Log.e("w4f2:MaptripService", "w4f2:MaptripService IWService.destroyInstance failed! " + tt.getMessage());
        }

        iwInitCount = 0;
        setGpsEnabled(true);
        onRoutingFlagChanged(false);
        initRunning = false;
        iwService = null;
        // Resetting bindState to null makes onBind run its first-bind setup again and gives
        // getIWService the 8 s delay.
        bindState = null;
        reComputeCount = 0;
        routingInProgress = false;
        destinationRemovePending = false;
        try {
            if (!userActionInit) {
                if (TourDataHolder.getInstance().getActiveTour() == null) {
                    Log.e("w4f2:MaptripService", "w4f2:MaptripService restartInterfaceExt without user action: no tour active. Do NOT restart Maptrip API");
                    return;
                }
            }

        } catch (Throwable err) {
            Log.e("w4f2:MaptripService", "w4f2:MaptripService restartInterfaceExt: error checking TourDataHolder getActiveTour (no instance? no DB?): " + err.getMessage());
            Log.e("w4f2:MaptripService", "w4f2:MaptripService restartInterfaceExt: without user action unable to check tour. Do NOT restart Maptrip API");
            return;
        }
        // onBind(null) reruns the setup because bindState was just reset; the null intent skips
        // the caller log.
        onBind(null);
    }

    /**
     * Entry point for a routing request. It records whether a user asked, which lets the init
     * ignore maptripProblem and the tour checks, and forces navigationStarted for user requests.
     * It clears the failure counters and sets step 0. It then probes the app with Api.findServer,
     * continued in findServerResult, or restarts the interface when the API was never initialized
     * or started. It always returns false.
     */
    @Override
    public boolean startRouting(boolean userAction) {
        if (maptripProblem)
            Log.w("w4f2:MaptripService", "w4f2:MaptripService startNavigationToPositionExt user action resets maptrip malfunction flag to false");
        userActionInit = userAction;
        if (userAction) {
            // A user request clears the init-timeout history, so the next TIMEOUT in initResult is
            // retried rather than judged a repeat.
            lastInitTimeout = -1;
        }
        if (!navigationStarted && userAction) {
            Log.w("w4f2:MaptripService", "w4f2:MaptripService isNavigationComputationStartedByW4f found false but user started navigation to position by button (userActionForInit true). Switch isNavigationComputationStartedByW4f to true!");
            navigationStarted = true;
        }
        Log.d("w4f2:MaptripService", "w4f2:MaptripService startNavigationToPositionExt: startedByUser? " + userAction);
        maptripProblem = false;
        lastServerClosing = -1;
        routingInProgress = false;
        routingErrorCount = 0;
        Log.w("w4f2:MaptripService", "w4f2:MaptripService startNavigationToPositionExt: IWService init? " + IWServiceHolder.isInitialized() + " | maptrip started flag? " + maptripStarted);

        setStep(0);
        if (IWServiceHolder.isInitialized() && maptripStarted) {
            Log.d("w4f2:MaptripService", "w4f2:MaptripService startNavigationToPositionExt call Api.findServer(). If maptrip is not started timeout will take about 15 sec..");
            de.velravik.android.mti.Api.findServer();
        } else {
            Log.w("w4f2:MaptripService", "w4f2:MaptripService startNavigationToPositionExt: Maptrip not started or navi info not init. RestartInterface.");
            if (navigationStarted && getDestination() != null) {
                String tournrForRestart = getDestination().tourNr;
                int serialnrForRestartBit = getDestination().serialNr;
                getNaviBinder().restartInterface(tournrForRestart, serialnrForRestartBit);
            } else {
                getNaviBinder().restartInterface(null, -1);
            }
        }
        return false;
    }

    /**
     * Sends stopNavigation as step 1. The answer is handled in stopNavigationResult, where
     * navigationStarted decides whether it counts as this service's stop. Exceptions are only
     * logged.
     */
    @Override
    public void stopRouting() {
        try {
            Log.d("w4f2:MaptripService", "w4f2:MaptripService stopNavigationExt: Navigation.stopNavigation() is called");
            Log.e("w4f2:MaptripService", "w4f2:MaptripService stopNavigationExt: routingInProgress = " + routingInProgress);
            setStep(1);
            Navigation.stopNavigation();
        } catch (Throwable err) {
            Log.e("w4f2:MaptripService", "w4f2:MaptripService error on stopNavigation. Should not matter! " + err.getMessage());
        }
    }

    /**
     * Stops the navigation server and tears this service down through onDestroy; errors from
     * either are logged.
     */
    @Override
    public void onNavigationStopped() {
        try {
            Api.stopServer();
            Log.w("w4f2:MaptripService", "w4f2:MaptripService terminateNaviAppExt(): now calling onDestroy");
            onDestroy();
        } catch (Throwable err) {
            Log.e("w4f2:MaptripService", "w4f2:MaptripService terminateNaviAppExt err: " + err.getMessage());
        }
    }

    /**
     * Reconnects only when the API is not running and an active tour begins with a non-loading
     * position, using the current tour position's tour and serial. Other cases and errors are
     * logged without action.
     */
    @Override
    public void onRelaunchNavigation(String tourNr, int serialNr) {
        Log.d("w4f2:MaptripService", "w4f2:MaptripService findServerExt: Maptrip Fehler(flagMaptripProblemAutostartOff) =" + maptripProblem + ". Zuletzt beendet TS (last_server_closing) = " + lastServerClosing + " iwService running? " + IWServiceHolder.isRunning());
        if (!IWServiceHolder.isRunning()) {
            try {
                if (TourDataHolder.getInstance().getActiveTour() != null && !TourDataHolder.getInstance().getActiveTour().Positions.get(0).isLoadingPosition) {
                    Log.w("w4f2:MaptripService", "w4f2:MaptripService findServerExt: IWService not running. Lindenhof style tour active. Auto-init!");
                    onRestartInterface(TourDataHolder.getInstance().getCurrentPosition().TourNr, TourDataHolder.getInstance().getCurrentPosition().SerialNr);
                } else
                    Log.w("w4f2:MaptripService", "w4f2:MaptripService findServerExt: no active tour or Kestrel style active tour found. Do not autostart maptrip.");
            } catch (Throwable err) {
                Log.e("w4f2:MaptripService", "w4f2:MaptripService findServerExt: no IWService. Unable to check tour style: " + err.getMessage());
            }
        }
    }

    /**
     * Set by an OK showServerResult and cleared before each Api.showServer; showServerTimeout
     * checks it.
     */
    private boolean serverShown = false;

    /**
     * Brings the navigation app to the front and counts as a user action, so it forces an init
     * when no holder exists. Otherwise it calls Api.showServer, unless the app seems to be
     * starting: not yet initialized or started, with a start recorded less than 10 s ago. Example:
     * a start 4 s ago is left alone, while one 12 s ago gets showServer.
     */
    public void bringToFrontExt() {
        Log.d("w4f2:MaptripService", "w4f2:MaptripService bringToFrontExt starts..");
        userActionInit = true;
        if (iwService == null) {
            Log.d("w4f2:MaptripService", "w4f2:MaptripService bringToFrontExt (IWService NOT initialized!)");
            getIWService(true);
        } else {
            if (!IWServiceHolder.isInitialized() && !maptripStarted && IWServiceHolder.maptripStartTime > 0L && System.currentTimeMillis() - IWServiceHolder.maptripStartTime < 10000L) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService bringToFrontExt: maptrip seems to be starting. Do NOT interfere! ");
            } else {
                Log.d("w4f2:MaptripService", "w4f2:MaptripService bringToFrontExt calling showServer and startShowServerTimer for timeout");
                serverShown = false;
                Api.showServer();

                // The 5 s watchdog is armed only when maptripStarted is set.
                if (maptripStarted)
                    startShowServerTimer();
            }
        }
    }

    public int getStep() {
        return step;
    }

    /**
     * Accepts only 0 to 6; other values are logged and ignored. Setting the current step again
     * raises stepRepeatCount, while a new step resets it to 1. Example: setStep(1), setStep(1),
     * setStep(2) leaves step 2 with a count of 1.
     */
    public void setStep(int step) {
        if (step <= 6 && step >= 0) {
            if (this.step == step) {
                this.stepRepeatCount++;
            } else {
                this.stepRepeatCount = 1;
                this.step = step;
            }
        } else {
            Log.e("w4f2:MaptripService", "w4f2:MaptripService setStep illegal value of " + step + " is ignored. There is an error somewhere!");
        }
    }

    /**
     * Static. It is set by OK answers to init, destination, coordinate, stop and show-server
     * requests. startRouting uses it to choose findServer over a restart, and bringToFrontExt uses
     * it to arm the show-server watchdog.
     */
    public static boolean maptripStarted = false;

    /**
     * Runs on the main looper after getIWService's delay. It creates the holder only if none
     * exists or the existing one is not running, registers naviListener every time, and clears
     * initRunning so later inits can be scheduled.
     */
    private void initIwService(String imei) {
        try {
            Log.w(LOG_TAG, "w4f2:MaptripService getNavi() new IWService.getInstance.. (cound_navi_init=" + iwInitCount + ") i soll 1 sein! Imei=" + imei);
            if (iwService == null || !IWServiceHolder.isRunning())
                iwService = (IWServiceHolder.getInstance(getBaseContext(), "com.dalvolio.oner.lifa", mainActivityName2, null, imei, firstInit));
            firstInit = false;
            IWServiceHolder.setListener(naviListener);
            initRunning = false;
        } catch (Throwable uncaught) {
            Log.e(LOG_TAG, "w4f2:MaptripService getNavi() exception on getNavi(IWService.getInstance): " + uncaught.getMessage());
        }
    }

    /**
     * Body of resetRunner: ensures an init is scheduled, with userActionInit deciding the
     * autostart checks, then clears the runner reference.
     */
    private void restartFromReset() {
        getIWService(userActionInit);
        resetRunner = null;
    }

    /**
     * Three-state bind marker: null before the first bind (onBind then runs its setup), true right
     * after it, and false once getIWService has scheduled an init. getIWService derives the init
     * delay from it.
     */
    private Boolean bindState = null;

    /**
     * Schedules the API init when no running holder exists and none is pending. Without forceStart
     * it refuses when maptripProblem is set, when no TourDataHolder or active tour exists, when
     * the tour's first position is a loading position, or when these checks throw. The init runs
     * on the main looper after a delay chosen from bindState. The method is synchronized, so two
     * callers cannot both pass the initRunning check.
     */
    public synchronized void getIWService(boolean forceStart) {
        Log.w("w4f2:MaptripService", "w4f2:MaptripService getIWService: forceStart?" + forceStart);
        getDbService();
        if ((iwService == null || !IWServiceHolder.isRunning()) && !initRunning) {
            if (maptripProblem && !forceStart) {
                Log.e(LOG_TAG, "w4f2:MaptripService WARNING!! getNavi Maptrip seems to have problems with its installation and is flagged to only start by user interaction not by service automatics");
                return;
            }
            if (!forceStart) {
                try {
                    if (TourDataHolder.getInstance() == null) {
                        Log.e("w4f2:MaptripService", "w4f2:MaptripService getIWService without forceStart: no tourdataholder yet.. Dont start up.");
                        return;
                    }
                    if (TourDataHolder.getInstance().getActiveTour() == null) {
                        Log.e("w4f2:MaptripService", "w4f2:MaptripService getIWService without forceStart: no tour active. Do NOT start Maptrip API");
                        return;
                    }
                    if (TourDataHolder.getInstance().getActiveTour().Positions.get(0).isLoadingPosition) {
                        Log.e("w4f2:MaptripService", "w4f2:MaptripService getIWService without forceStart: tour is Kestrel style. Do not auto init only on driver action!");
                        return;
                    }
                } catch (Throwable err) {
                    Log.e("w4f2:MaptripService", "w4f2:MaptripService getIWService without forceStart: error checking if current tour has LoadingPos. I dont give a shit what error. Just do not init.");
                    return;
                }
            }
            Log.w(LOG_TAG, "w4f2:MaptripService getNavi: starting of maptrip is delayed until db is online and device login can be read..");
            iwInitCount++;
            initRunning = true;
            // the first start waits longer than later restarts
            int waitTime = 8000;
            // Delay examples: bindState null (no bind yet) or true (just bound) gives 8000 ms and
            // sets it to false, while a later call that finds false gives 50 ms.
            if (bindState != null) {
                if (!bindState) {
                    waitTime = 50;
                } else
                    bindState = false;
            } else
                bindState = false;

            // The IMEI is read now and captured by the runner, so the delayed init uses the value
            // from the time it was scheduled.
            String imei = getImei();
            (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                @Override
                public void run() {
                    initIwService(imei);
                }
            }, waitTime);
        } else {
            Log.w("w4f2:MaptripService", "w4f2:MaptripService getNavi: deliver IWService instance ");
        }
    }

    /**
     * Guarded init entry used by onBind and onDbReady. Nothing happens in or just before deep
     * slumber; otherwise getIWService is called with userActionInit as forceStart.
     */
    public void initApi() {
        if (Way4FleetControlService.isDeepSlumber || Way4FleetControlService.deepSlumberPending) {
            Log.e(LOG_TAG, "w4f2:MaptripService initApi called in or just before deep slumber. No init!");
            return;
        }
        getIWService(userActionInit);
    }

    
    public boolean isShutdownPending() {
        return false;
    }

    /**
     * Static time of the last init TIMEOUT, or -1 when none; user-started routing and onDestroy
     * reset it.
     */
    public static long lastInitTimeout = -1L;

    /**
     * Central NOT_INITIALIZED handling for the result callbacks. It returns true only after
     * calling restartInterface with the destination's tour and serial, which makes the caller stop
     * processing. It returns false while an init is pending without a holder, for other return
     * codes, for a loading-position tour without user action, and when the tour check throws.
     */
    public boolean handleNotInit(int returnCode) {
        if (initRunning && iwService == null) {
            Log.e("w4f2:MaptripService", "w4f2:MaptripService Maptip ApiError.NOT_INITIALIZED Error while intitialization is running! Just wait for init to complete.");
            return false;
        } else if (returnCode == ApiError.NOT_INITIALIZED.getIntVal()) {
            try {
                // Without an active tour, getActiveTour() returns null and the dereference throws;
                // the catch then also returns false.
                if (TourDataHolder.getInstance().getActiveTour().Positions.get(0).isLoadingPosition && !userActionInit) {
                    Log.e("w4f2:MaptripService", "w4f2:MaptripService handleNotInit: No user action and Kestrel style tour. Do not auto init!");
                    return false;
                }
            } catch (Throwable err) {
                Log.e("w4f2:MaptripService", "w4f2:MaptripService handleNotInit: unable to check tour, do not init.");
                return false;
            }
            Log.e("w4f2:MaptripService", "w4f2:MaptripService handleNotInit: Maptip is not Initialized (lost?)! Call getBinder().restartInterface");
            String tourNrForComputation = null;
            int serialNrForComputation = -1;
            if (getDestination() != null) {
                tourNrForComputation = getDestination().tourNr;
                serialNrForComputation = getDestination().serialNr;
            }
            getNaviBinder().restartInterface(tourNrForComputation, serialNrForComputation);
            return true;
        } else return false;
    }

    @Override
    public void onFinish() {
        Log.d("w4f2:MaptripService", "w4f2:MaptripService onReceive shutdown signal - remove customFunktion from maptrip to not return to tourapp");
        if (isShutdownPending()) {
            if (iwService != null) {
                Api.customFunction("callAppOnExit", "false");
            }
        }
    }

    public void onCoordinateForAddressResult(NaviPosition result) {
        if (result == null) {
            Log.e("w4f2:MaptripService", "w4f2:MaptripService onCoordinateForAdressResult: null input is ignored.");
        }
    }


    /**
     * Every bind returns the inherited navi binder. Setup runs only on the first bind after
     * creation or after onRestartInterface, when bindState is null: log tag, IMEI, GPS, DB and ETA
     * services, API init and the finish receiver. During deep slumber nothing is set up, but the
     * binder is still returned.
     */
    @Override
    public IBinder onBind(Intent intent) {

        if (intent != null && intent.hasExtra("caller"))
            Log.d("w4f2:MaptripService", "w4f2:MaptripService onBind from " + intent.getStringExtra("caller"));
        if (Way4FleetControlService.isDeepSlumber || Way4FleetControlService.deepSlumberPending) {
            Log.w("w4f2:MaptripService", "w4f2:MaptripService onBind in or preparing deep slumber. Dont init anything, dont getDb or other services. JUST FUCK OFF");
        } else {

            if (bindState == null) {
                Log.w("w4f2:MaptripService", "w4f2:MaptripService on first bind. start to work");
                super.setLogTag("w4f2:MaptripService");
                getImei();
                ensureGpsBound();
                getDbService();
                getEtaService();
                initApi();
                registerFinishReceiver();
                bindState = true;
            } else {
                Log.v("w4f2:MaptripService", "w4f2:MaptripService onBind (not first). Everything should already be working..");
            }
        }
        return super.getNaviBinder();
    }

    /**
     * Tears down the API holder, resets static and instance state, and shuts down the check
     * executor. It removes every pending Handler callback, including all watchdog runners.
     * Failures while shutting down the executor or clearing the Handler are ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w("w4f2:MaptripService", "w4f2:MaptripService onDestroy. Call IWService.destroyInstance()..");
        IWServiceHolder.destroyInstance();
        maptripProblem = false;
        lastInitTimeout = -1;
        lastServerClosing = -1;
        destinationRemovePending = false;
        iwService = null;
        iwInitCount = 0;
        setGpsEnabled(true);
        onRoutingFlagChanged(false);
        initRunning = false;
        bindState = null;
        reComputeCount = 0;
        routingErrorCount = 0;
        routingInProgress = false;
        // Dropping the future lets a later startCyclicCheckDestination schedule again, and nulling
        // checkExecutor below makes it create a new executor.
        checkFuture = null;
        if (checkExecutor != null) {
            try {
                checkExecutor.shutdown();
            } catch (Throwable tt) {
            }
        }
        try {
            getHandler().removeCallbacksAndMessages(null);
        } catch (Throwable tt) {
        }
        checkExecutor = null;
        recomputeTimerRunner = null;
        resetRunner = null;
        recomputeRunner = null;
        showServerRunner = null;
    }

    /**
     * True when the current start was requested by a user. It serves as forceStart for the init
     * and skips the tour checks. startRouting and bringToFrontExt set it; SERVER_IS_CLOSING and a
     * successful navigation start clear it.
     */
    private boolean userActionInit = false;
    /**
     * True while the navigation app waits for the user to choose among alternative routes. It
     * suppresses routeCalculated's destination request and the delayed destination check.
     */
    public boolean waitingForRouteChoice = false;
    /**
     * Server time of the last destination-check request, or 0 when unknown. It is compared with
     * lastResponseTime to detect a lost API connection.
     */
    private long lastRequestTime = 0;
    /**
     * Server time of the last getDestinationCoordinateResult answer, or 0 when unknown or when the
     * server time is dirty.
     */
    private long lastResponseTime = 0;

}
