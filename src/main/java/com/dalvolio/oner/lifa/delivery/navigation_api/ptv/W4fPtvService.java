/*
 * Connects the delivery app to an external navigator app through a bound Messenger service: it
 * launches the navigator, binds to its RI service, and sends numbered request codes whose replies
 * arrive on PtvMessageHandler. Binding happens in two timed stages: initApi launches the app and
 * schedules resumeAfterPtvStart 3 seconds later, and bindPtvService retries through onBindTimeout
 * every 3 seconds while the retry count stays below six. Once connected, it registers listeners
 * for navi-info, navigation-stopped and destination-reached events and asks for the navigator
 * version. A new route is a chain of replies: bring to front (601), go to main (600), stop
 * navigation (305), delete stations (101), add station (100, after an optional geocode 500) and
 * start navigation (300). Each next step is sent mainly when the previous reply has arg1 0 and
 * navigationStarted is set.
 */
package com.dalvolio.oner.lifa.delivery.navigation_api.ptv;

import navihelper.AddressFormatter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.util.Log;

import com.dalvolio.oner.lifa.delivery.navigation_api.W4fToNaviService;
import com.dalvolio.oner.lifa.delivery.shared.DeliveryNaviListener;

import de.velravik.android.mti.enums.ApiError;

import java.util.ArrayList;

import tourdata.DeliveryState;

import navi.NaviPosition;

public class W4fPtvService extends W4fToNaviService {
    private static final String TAG = "ctso2:PtvService";
    /**
     * Created fresh on each bindPtvService call; onFinish unbinds with it, and onRestartInterface
     * drops it before rebinding.
     */
    private ServiceConnection serviceConnection;
    /**
     * Messenger for the navigator's service, set in onServiceConnected and cleared on disconnect
     * or restart; sendMessage treats null as "not bound" and starts initApi instead of sending.
     */
    private Messenger serviceMessenger;
    /**
     * Reply target attached to every outgoing message, so that replies reach PtvMessageHandler on
     * the main looper.
     */
    private Messenger clientMessenger;
    /**
     * Guards bindPtvService against overlapping binds; onBindTimeout, resumeAfterPtvStart and
     * onRestartInterface reset it to false so that a new bind can start.
     */
    private boolean bindOngoing = false;
    private boolean ptvBound = false;
    /**
     * Counts consecutive timed-out binds; it goes back to 0 on a successful connection, and once
     * it reaches 6 no further timeout is scheduled.
     */
    private int bindRetryCount = 0;
    /**
     * Pending bind-timeout callback posted by bindPtvService; onServiceConnected removes it so the
     * retry does not fire after a successful bind.
     */
    private Runnable startAppRunnable = null;
    /**
     * Increased on every ETA-listener registration, including the first; a failed 701 reply
     * re-registers only while this is below 10.
     */
    private int eventRegisterCount = 0;
    /**
     * True between launching the navigator in initApi and the delayed resumeAfterPtvStart; while
     * true, initApi binds instead of launching the app again.
     */
    private boolean appStartPending = false;
    /**
     * Holds the version string from the last 1001 reply after normalisation; it is static, so it
     * is shared across instances.
     */
    public static String ptvVersion;
    /**
     * Non-null while a post-launch wait is scheduled; resumeAfterPtvStart clears it in its finally
     * block so that a later initApi may launch the app again.
     */
    private Runnable waitToStartRunnable = null;

    @Override
    public void onDbReady() {
        // Requests the navigator version once the database is ready, because the 1001 reply
        // handler writes the version into the database; if not bound yet, sendMessage starts
        // initApi instead.
        sendMessageCode(1001); // MSG_RI_GET_NAVIGATOR_VERSION
    }

    @Override
    public void onFinish() {
        // Skipped when no bind was ever attempted, because unbinding a connection that is not
        // registered makes Android throw.
        if (serviceConnection != null) {
            getApplicationContext().unbindService(serviceConnection);
        }
    }

    @Override
    public void onRestartInterface(String from, int reason) {
        Log.d(TAG, "ctso2:PtvService restartInterfaceExt: ");
        // Clears the bind guard and every messenger so that initApi starts from scratch; a stale
        // serviceMessenger would otherwise let sendMessage keep using a dead channel.
        bindOngoing = false;
        serviceConnection = null;
        clientMessenger = null;
        serviceMessenger = null;
        initApi();
    }

    @Override
    public boolean startRouting(boolean newDestination) {
        Log.d(TAG, "ctso2:PtvService startNavigationToPositionExt for PTV is called");
        // All three must hold, because a bound flag with a null messenger would make the later
        // send throw; when not ready, initialisation starts and false tells the caller nothing was
        // sent.
        if ((!isPtvBound() || clientMessenger == null || serviceMessenger == null)) {
            Log.w(TAG, "ctso2:PtvService startNavigationToPositionExt: ptv not init. Init now and return false");
            initApi();
            return false;
        }
        Log.d(TAG, "ctso2:PtvService startNavigationToPositionExt: ptv is already bound. call stopNavigation in first step to start new");
        // step 0 of navigation: bring navigator to front. then go to main. then stop navi. then delete stations. then add station. then start navi.
        sendMessageCode(601); // MSG_RI_BRING_NAVIGATOR_TO_FRONT
        return true;
    }

    @Override
    public void stopRouting() {
        if (isPtvBound() && serviceMessenger != null && clientMessenger != null) {
            // The 305 reply moves on to deleting stations only while navigationStarted is set, so
            // a plain stop does not start the new-route chain.
            sendMessageCode(305); // stop navigation
        }
    }

    @Override
    public void onNavigationStopped() {
        this.onDestroy();
    }

    /**
     * Sends the add-station request (100) for the destination in one of three ways: geo
     * coordinates, mercator integers, or, when neither is present, a geocode request (500) whose
     * reply stores mercX/mercY and calls this method again. A null serviceMessenger makes send
     * throw, and each catch only logs that.
     */
    public void startNavigationToCurrentStation() {
        if (getDestination() == null) {
            Log.e(TAG, "ctso2:PtvService addCurrentStation was called with currentPosition = null. Nothing is done. F off.");
            return;
        }
        if (getDestination().hasGeoCoordinates()) {
            double startLat = getDestination().latitude;
            double startLon = getDestination().longitude;
            Message msg = Message.obtain(null, 100, 0, 0); // add station
            Bundle bundle = msg.getData();
            bundle.putString("Name", getDestination().name);
            // X carries longitude and Y carries latitude, so a destination at lat 48.1, lon 11.5
            // is sent as GeoDezPosX 11.5 and GeoDezPosY 48.1.
            bundle.putDouble("GeoDezPosX", startLon);
            bundle.putDouble("GeoDezPosY", startLat);
            Log.d(TAG, "ctso2:PtvService now starting navigation to TAG = " + getDestination().name + " (" + startLon + ";" + startLat + ")");
            msg.setData(bundle);
            msg.replyTo = clientMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (Throwable th) {
                Log.e(TAG, "ctso2:PtvService addCurrentStation error sending message to serviceMessenger: ", th);
            }
        } else if (getDestination().hasMercator()) {
            Message msg = Message.obtain(null, 100, 0, 0); // add station
            Bundle bundle = msg.getData();
            bundle.putString("Name", getDestination().name);
            // Mercator positions are sent as ints, unlike the double geo coordinates, and need no
            // conversion here.
            bundle.putInt("MercPosX", getDestination().mercX);
            bundle.putInt("MercPosY", getDestination().mercY);

            Log.d(TAG, "ctso2:PtvService now starting navigation to TAG = " + getDestination().name + " using geocoded mercator (" + getDestination().mercX + "/" + getDestination().mercY + ") from Adress");
            msg.setData(bundle);
            msg.replyTo = clientMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (Throwable th) {
                Log.e(TAG, "ctso2:PtvService addCurrentStation error sending message to serviceMessenger: ", th);
            }
        } else {
            // no coordinates set: request a geocode of the address. May take some seconds.
            Message msg = Message.obtain(null, 500, 0, 0); // MSG_RI_GEOCODE
            Bundle bundle = msg.getData();
            // The geocode request takes a country code rather than the stored country value, so
            // the country is converted before it is put into the bundle.
            String cc = AddressFormatter.toCountryCode(getDestination().country);
            bundle.putString("CC", cc);
            // Tells the navigator that the country code is not in its own ISO variant, so it reads
            // CC as the ordinary code returned by the formatter.
            bundle.putBoolean("UsePTVIsoType", false);
            bundle.putString("PostCode", getDestination().postCode);
            bundle.putString("TownName", getDestination().town);
            bundle.putString("StreetName", getDestination().street);
            bundle.putString("HNr", getDestination().houseNumber);

            msg.setData(bundle);
            // The geocode result arrives asynchronously in the handler's case 500, which may first
            // report arg1 2 (a long-running operation) before the final answer.
            msg.replyTo = clientMessenger;
            Log.d(TAG, "ctso2:PtvService addCurrentStation: GEOCODE request for address = " + cc + "," + getDestination().postCode + "," + getDestination().town + "," + getDestination().street + "," + getDestination().houseNumber);
            try {
                serviceMessenger.send(msg);
            } catch (Throwable th) {
                Log.e(TAG, "ctso2:PtvService addCurrentStation error sending message to serviceMessenger: ", th);
            }
        }
    }

    /**
     * Runs 3 seconds after a bind attempt that has not connected; onServiceConnected removes it on
     * success. Each run frees the bind guard, counts one retry and binds again. With the count
     * below 6 in bindPtvService, counts 1 to 5 schedule another timeout and count 6 binds without
     * one, so the chain stops after six retries.
     */
    private void onBindTimeout() {
        if (bindRetryCount > 6) {
            Log.e(TAG, "ctso2:PtvService ptvServiceCon binding failed " + bindRetryCount + " times. Stop trying.");
            startAppRunnable = null;
            return;
        }
        bindOngoing = false;
        Log.d(TAG, "ctso2:PtvService service not bound after 2 Seconds.. starting PTV Navigator App!");
        bindRetryCount++;
        try {
            Log.d(TAG, "ctso2:PtvService retry binding 3 Sec after PTV Navigator Start Intent has been dispatched");
            // A failing bind is swallowed, so startAppRunnable is still cleared below and the next
            // initApi or restart can try again.
            bindPtvService();
        } catch (Throwable ignored) {
        }
        startAppRunnable = null;
    }

    /**
     * Registers a new ServiceConnection to the navigator's RI service and, while the retry count
     * is below 6, also launches the navigator app and schedules onBindTimeout after 3 seconds. A
     * call made while a bind is still marked ongoing returns at once, so concurrent callers such
     * as sendMessage and initApi do not stack connections.
     */
    public void bindPtvService() {
        if (bindOngoing) {
            Log.w(TAG, "ctso2:PtvService isPtvPrimitiveBindOngoing true. This is normal for a very short amount of time. If this message keeps coming up reset the variable to false and try binding again!");
            return;
        }
        bindOngoing = true;
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName cName, IBinder binder) {
                // A successful connection resets the retry budget, so a later disconnect gets the
                // full six retries again.
                bindRetryCount = 0;
                serviceMessenger = new Messenger(binder);
                // Replies are handled on the main looper, so the handler code and these fields run
                // on the same thread as the posted runnables from getHandler.
                clientMessenger = new Messenger(new PtvMessageHandler(Looper.getMainLooper()));
                ptvBound = true;
                Log.w(TAG, "ctso2:PtvService PTV app service onServiceConnected success. Communication to PTV should work now..");
                if (startAppRunnable != null) {
                    try {
                        getHandler().removeCallbacks(startAppRunnable);
                    } catch (Exception ex) {
                        Log.e(TAG, "ctso2:PtvService ptv onServiceConnected error removing startNaviAppIfBindingFails runnable: " + ex.getMessage());
                    } finally {
                        startAppRunnable = null;
                    }
                }
                // The three event listeners are registered on every new connection, because the
                // navigator does not keep registrations for a dropped client.
                registerEtaListener();
                registerNavigationStoppedListener();
                registerDestinationReachedListener();
                // The version reply writes to the database, so it is only requested once the
                // database service exists; otherwise onDbReady asks for it later.
                if (getDbService() != null) {
                    sendMessageCode(1001); // MSG_RI_GET_NAVIGATOR_VERSION
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName cName) {
                // Clearing both messengers makes sendMessage and startRouting treat the link as
                // down and start initialisation again on their next use.
                ptvBound = false;
                serviceMessenger = null;
                clientMessenger = null;
            }
        };
        Intent rt = new Intent();
        rt.setClassName(
                "com.ptv.navigation.dalvolio",
                "com.ptvag.navigation.ri.RIService");
        // BIND_AUTO_CREATE asks Android to create the service if it is not running; the app launch
        // below brings up the navigator in case the service alone does not become available.
        getApplicationContext().bindService(rt, serviceConnection, Context.BIND_AUTO_CREATE);
        if (bindRetryCount < 6) {
            startAppRunnable = () -> onBindTimeout();
            // The navigator app is started alongside each timed bind attempt, and a null intent
            // only skips the launch while the timeout is still posted.
            Intent intent = W4fToNaviService.getNaviIntent(this, 8);
            if (intent != null) {
                startActivity(intent);
            }
            getHandler().postDelayed(startAppRunnable, 3000);
        } else {
            Log.w(TAG, "ctso2:PtvService not again starting ptv app as this has been done 6x in a row without success to bind. Check package and service names!");
        }
    }

    // true: PTV is not ready, the answer cannot be handled.
    public boolean handleRiError(int errorCode) {
        if (errorCode == 6) {              // RI_ERROR_IS_INITIALIZING
            Log.d(TAG, "ctso2:PtvService RI_ERROR_IS_INITIALIZING: maybe PTV Navigator has not been started?!");
            if (waitToStartRunnable == null) {
                appStartPending = false;
            }
            initApi();
        }
        if (errorCode == 4) {
            // Code 4 means the link cannot serve this reply, so initialisation restarts and the
            // reply is dropped.
            initApi();
            return true;
        }
        return errorCode == 7;
    }

    /**
     * Two-stage start. When no launch is pending, it fires the navigator's launch intent and
     * schedules resumeAfterPtvStart 3 seconds later, giving the app time to come up. When a launch
     * is already pending, a further call skips launching and binds straight away, and
     * bindPtvService's own guard blocks duplicate binds.
     */
    public void initApi() {
        if (!appStartPending) {
            // start the PTV app only once and bind to its service after it had time to start
            if (waitToStartRunnable != null) {
                // Covers a wait runnable that is still set while appStartPending is already false,
                // for example during resumeAfterPtvStart, so that no second launch is scheduled.
                Log.v(TAG, "ctso2:PtvService initApi: waiting for PTV to start for serviceConnection");
                return;
            }
            Intent intent = W4fToNaviService.getNaviIntent(this, 8);
            if (intent == null) {
                Log.e(TAG, "ctso2:PtvService initApi: could not get Intent to start PTV app!");
            } else {
                startActivity(intent);
            }
            Log.d(TAG, "ctso2:PtvService send intent to start PTV Navigator app");
            // The pending flag is set even when no launch intent was available, so later calls
            // still move on to binding.
            appStartPending = true;
            waitToStartRunnable = () -> resumeAfterPtvStart();
            getHandler().postDelayed(waitToStartRunnable, 3000);
        } else {
            bindPtvService();
        }
    }

    /**
     * Ends the launch wait. If the messengers already exist, the bind succeeded earlier, perhaps
     * before the app was ready, so listeners are registered again and the version is requested
     * once more; otherwise the bind guard is freed and a bind is forced. The finally block always
     * clears waitToStartRunnable, even if something throws.
     */
    private void resumeAfterPtvStart() {
        try {
            appStartPending = false;
            if (serviceMessenger != null && clientMessenger != null) {
                Log.d(TAG, "ctso2:PtvService after starting PTV Navigator: client/service messengers already bound. Register listeners as this likely failed due to PTV App not ready.");
                registerEtaListener();
                registerNavigationStoppedListener();
                registerDestinationReachedListener();
                if (getDbService() != null) {
                    sendMessageCode(1001); // MSG_RI_GET_NAVIGATOR_VERSION
                }
            } else {
                Log.d(TAG, "ctso2:PtvService after starting PTV Navigator: client/service messengers not ready.. (re)bind PTV Service..");
                // Clears a bind guard that may have been left true by an attempt that never
                // connected; without this, bindPtvService would return at once.
                bindOngoing = false;
                bindPtvService();
            }
        } catch (Throwable e) {
            Log.e(TAG, "ctso2:PtvService waitToStartPtvApp Runnable error: " + e.getMessage());
        } finally {
            waitToStartRunnable = null;
        }
    }

    public boolean isPtvBound() {
        return ptvBound;
    }

    /**
     * All three register methods send the same 701 request and differ only in the EventType value;
     * success or failure comes back in the handler's case 701.
     */
    public void registerDestinationReachedListener() {
        Bundle myBundle = new Bundle();
        myBundle.putInt("EventType", 4); // destination reached
        sendMessage(701, myBundle); // MSG_RI_REGISTER_EVENT_LISTENER
    }

    public void registerEtaListener() {
        Bundle myBundle = new Bundle();
        myBundle.putInt("EventType", 2); // navi info
        sendMessage(701, myBundle); // MSG_RI_REGISTER_EVENT_LISTENER
        // Only ETA registrations are counted, because the 701 failure path retries only this
        // listener.
        eventRegisterCount++;
    }

    public void registerNavigationStoppedListener() {
        Bundle myBundle = new Bundle();
        myBundle.putInt("EventType", 5); // navigation stopped
        sendMessage(701, myBundle); // MSG_RI_REGISTER_EVENT_LISTENER
    }

    @Override
    public void onRelaunchNavigation(String from, int reason) {
        // When the link is incomplete, a full reinitialisation is started; when it is complete,
        // the version request doubles as a check that the navigator still answers.
        if (!isPtvBound() || clientMessenger == null || serviceMessenger == null) {
            initApi();
        } else {
            if (getDbService() != null) {
                sendMessageCode(1001); // MSG_RI_GET_NAVIGATOR_VERSION
            }
        }

    }

    public void sendMessageCode(int ptvConstant) {
        // Sends a request with no bundle; the navigator reads it from the message's what field
        // alone.
        sendMessage(ptvConstant, null);
    }

    /**
     * Builds a message with what set to the request code and arg1 and arg2 set to 0. When there is
     * no service messenger, the message is dropped rather than queued, and initApi starts
     * connecting, so callers must send again once bound. Send failures are only logged.
     */
    public void sendMessage(int ptvConstant, Bundle data) {
        if (serviceMessenger == null) {
            Log.d(TAG, "ctso2:PtvService cannot send message constant " + ptvConstant + ": serviceMessanger not bound!");
            initApi();
            return;
        }
        Message msg = Message.obtain(null, ptvConstant, 0, 0);
        try {
            msg.replyTo = clientMessenger;
            if (data != null) {
                msg.setData(data);
            }
            serviceMessenger.send(msg);
        } catch (Throwable t) {
            Log.e(TAG, "ctso2:PtvService error on send: ptvConst = " + ptvConstant + ". Error = ", t);
        }

    }

    /**
     * Turns a navi-info event into an ETA update for the current destination and, while the UI is
     * visible, into an in-app broadcast. Events without TimeToDestination or with a negative
     * distance are ignored. When no destination is set, it is looked up by the event's trimmed
     * DestinationName.
     */
    public void updateEtaAndDestByNaviEvent(Bundle riDataBundle) {
        if (riDataBundle == null) {
            Log.e(TAG, "ctso2:PtvService updateEtaAndDestByNaviEvent bundle null!");
        }
        if (!riDataBundle.containsKey("TimeToDestination")) {
            Log.w(TAG, "ctso2:PtvService updateEtaAndDestByNaviEvent: no time to destination (may be no GPS) for destination = " + riDataBundle.getString("DestinationName", "no destination"));
            return;
        }
        Log.d(TAG, "ctso2:PtvService navi event listener: Dest = " + riDataBundle.getString("DestinationName", "NoName") + " mercX=" + riDataBundle.getInt("DestinationMercPosX", -1) + " mercY=" + riDataBundle.getInt("DestinationMercPosY", -1));
        Log.d(TAG, "ctso2:PtvService navi listener: TTA : " + riDataBundle.getLong("TimeToDestination", -1) + " sec; dist current = " + riDataBundle.getLong("DistToDestination", -1) + " meters");
        // rough approximation for mercator conversion.
        double lon = (riDataBundle.getInt("DestinationMercPosX", -1) / 100000d);
        double lat = (riDataBundle.getInt("DestinationMercPosY", -1) / 100000d);
        long meters2Stop = riDataBundle.getLong("DistToDestination", -1);
        long tta = riDataBundle.getLong("TimeToDestination", -1);
        // A distance of -1 means the key was missing, so no ETA is stored from an event without a
        // distance.
        if (meters2Stop >= 0) {

            if (getDestination() == null) {
                // Without the database, no destination can be loaded by name, so the update is
                // skipped until binding provides one.
                if (getDbService() == null) {
                    Log.w(TAG, "ctso2:PtvService no destination bag set but navi sending update of station. DB not ready yet. After binding destination should be updated automatically");
                    return;
                }
                String name = riDataBundle.getString("DestinationName");
                if (name == null || name.isEmpty()) {
                    Log.w(TAG, "ctso2:PtvService updates for unnamed station coming in. Station has NO DestinationName set. Assume Driver action.");
                } else {
                    name = name.trim();
                    Log.d(TAG, "ctso2:PtvService try load destination by name (Name1) = " + riDataBundle.getString("DestinationName"));
                    NaviPosition destset = NaviPosition.loadByName(getDbService(), name, TAG);
                    // The loaded position replaces the current destination even if the lookup
                    // found nothing, and a null result is then rejected by the next check.
                    setCurrentDestination(destset);
                }
            }

            // Repeated because the lookup above may leave the destination unset, and an ETA for an
            // unknown station must not be stored.
            if (getDestination() == null) {
                Log.e(TAG, "ctso2:PtvService updates for unknown Station are coming in. Do NOT use as ETA!");
                return;
            }
            // The ETA is stored before the broadcast, so sendEtaConditional and the UI see the
            // same values.
            getDestination().updateEta(tta, meters2Stop);
            sendEtaConditional();

            if (DeliveryState.uiVisible && getDestination() != null) {
                Intent intent = new Intent("NaviBackgroundService");
                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodStatusInfo.ordinal());
                intent.putExtra("latitude", lat);
                intent.putExtra("longitude", lon);
                intent.putExtra("metersToDestination", (double) meters2Stop);
                intent.putExtra("remainingTimeInSeconds", (double) tta);
                intent.putExtra("tour_nr", getDestination().tourNr);
                intent.putExtra("serial_nr", getDestination().serialNr);
                // at least one of them must be filled
                if (Math.abs(getDestination().latitude) + Math.abs(getDestination().longitude) > 0.001) {
                    intent.putExtra("dest_lat", getDestination().latitude);
                    intent.putExtra("dest_lon", getDestination().longitude);
                }
                // Restricting the broadcast to this app's package keeps the position and ETA data
                // from reaching other apps.
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            } else if (!DeliveryState.uiVisible) {
                Log.v(TAG, "ctso2:PtvService statusInfo UI not visible: no broadcast. UI by MainActivity=" + DeliveryState.uiVisible);
            }

        }
    }

    /**
     * Binding to this service starts the connection to the navigator, so the first client triggers
     * the app launch before it gets the binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "ctso2:PtvService w4fPtvService is being bound");
        setLogTag(TAG);
        initApi();
        return super.getNaviBinder();
    }

    /**
     * Handles every reply and event from the navigator on the main looper; arg1 carries the result
     * code and what names the request being answered.
     */
    class PtvMessageHandler extends Handler {

        public PtvMessageHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message message) {
            Log.d(TAG, "ctso2:PtvService hanleMessage what = " + message.what + "  arg1 = " + message.arg1);
            // Error codes 4 and 7 stop handling here, while code 6 restarts initialisation but
            // still falls through to the switch.
            if (handleRiError(message.arg1)) {
                Log.d(TAG, "ctso2:PtvService ptv not (yet) init or terminated. Could not comput action " + message.what);
                return;
            }
            // Code 3 is only logged here, and each case decides what else to do with a failed
            // action.
            if (message.arg1 == 3) {   // action failed
                Log.e(TAG, "ctso2:PtvService handleMessage: action failed error! Method PtvConstant = " + message.what);
            }
            switch (message.what) {
                case 701: { // MSG_RI_REGISTER_EVENT_LISTENER
                    // arg1 0 means registered; the EventType echoed back tells which of the three
                    // listeners it was.
                    if (message.arg1 == 0) {
                        if (message.getData().containsKey("EventType")) {
                            int eventType = message.getData().getInt("EventType");
                            if (eventType == 2) {
                                Log.w(TAG, "ctso2:PtvService eventlistener NaviInfo registered (ETA listener)");
                            } else if (eventType == 4) {
                                Log.w(TAG, "ctso2:PtvService eventlistener DestinationReached registered (no functionality in ctso yet)");
                            } else if (eventType == 5) {
                                Log.w(TAG, "ctso2:PtvService eventlistener NavigationStopped registered");
                            }
                        }
                    } else if (message.arg1 == 3) {
                        // Only the ETA listener is re-registered on failure, and each attempt
                        // raises eventRegisterCount, so at most 10 ETA registrations are made in
                        // total.
                        if (eventRegisterCount < 10) {
                            registerEtaListener();
                        } else {
                            Log.e(TAG, "ctso2:PtvService MSG_RI_REGISTER_EVENT_LISTENER failed 10x in a row!");
                        }
                    } else if (message.arg1 == 112) {
                        Log.e(TAG, "ctso2:PtvService unsupported type of event: " + (message.getData().containsKey("EventType") ? message.getData().getInt("EventType") : -1));
                    }
                    break;
                }
                case 703: { // MSG_RI_EVENT_DATA
                    Log.d(TAG, "ctso2:PtvService event data incoming..");
                    if (message.getData() == null) {
                        Log.d(TAG, "ctso2:PtvService MSG_RI_EVENT_DATA without bundle!");
                        return;
                    }
                    // A missing EventType reads as -1 and an explicit 0 is also rejected, so only
                    // positive types reach the checks below.
                    int eventType = message.getData().getInt("EventType", -1);
                    if (eventType <= 0) {
                        Log.d(TAG, "ctso2:PtvService MSG_RI_EVENT_DATA without EventType!");
                        return;
                    }
                    // Type 2 carries the ETA and distance data; type 5 is only logged when a
                    // navigation started by this app was running.
                    if (eventType == 2) {
                        updateEtaAndDestByNaviEvent(message.getData());
                    } else if (eventType == 5 && navigationStarted) {
                        Log.w(TAG, "ctso2:PtvService navigation stopped (not as a step of beginning new! Most likely user or arrived). Delete currentPosition if set ");
                    }
                    break;
                }
                case 500: { // MSG_RI_GEOCODE
                    // Code 106 still returns a position, for the town instead of the street, so
                    // navigation proceeds to the city.
                    if (message.arg1 == 0 || message.arg1 == 106) {
                        // 106: street not found, the city is used
                        Bundle bundle = message.getData();
                        if (bundle == null) {
                            Log.e(TAG, "ctso2:PtvService MSG_RI_GEOCODE: no data bundle attached. Geocoding failed but did not give an error!");
                            return;
                        }
                        if (message.arg1 == 106) {
                            Log.e(TAG, "ctso2:PtvService geocode result: street not found! Navigating to city center!");
                        }
                        // Only mercator values come back, so the destination gets mercX/mercY and
                        // the repeated call below takes a path other than the geocode request,
                        // ending in the add-station message.
                        getDestination().mercX = bundle.getInt("PosX");
                        getDestination().mercY = bundle.getInt("PosY");
                        // lat / lon are not returned by geocode. Mercator is set.

                        startNavigationToCurrentStation();
                    } else if (message.arg1 == 103) {
                        Log.e(TAG, "ctso2:PtvService geocode result: address not found!");
                    } else if (message.arg1 == 2) {
                        Log.d(TAG, "ctso2:PtvService geocode longtime operation: waiting for result..");
                    }
                    break;
                }
                case 310: { // MSG_RI_GET_CURRENT_TOUR
                    if (message.arg1 == 0 && message.getData() == null) {
                        Parcelable[] stations = message.getData().getParcelableArray("TourStations");
                        if (stations != null) {
                            // An empty tour on the navigator side clears the destination's
                            // latitude values, so stale navigator coordinates are not reused.
                            if (stations.length == 0) {
                                if (getDestination() != null) {
                                    Log.d(TAG, "ctso2:PtvService MSG_RI_GET_CURRENT_TOUR: empty station list. Deleting real navi Lat/Lon..");
                                    getDestination().naviLatitude = 0.0;
                                    getDestination().latitude = 0.0d;
                                }
                                break;
                            }
                            stations[0].describeContents();
                            Log.d(TAG, "ctso2:PtvService MSG_RI_GET_CURRENT_TOUR: First Pos Name = ");
                        }
                    }
                    break;
                }
                case 100: // add station
                    // Step 4 of the chain: a station added by this app leads to the start request
                    // (300); a station added with navigationStarted false is left alone.
                    if (navigationStarted) {
                        Log.d(TAG, "ctso2:PtvService step 4 of new navigation finished: new destination station added. Now last step (5) start navigation to station");
                        sendMessageCode(300); // MSG_RI_START_NAVIGATION
                    } else {
                        Log.d(TAG, "ctso2:PtvService station added not as part of new navigation by ctso. Driver action?");
                    }
                    break;
                case 601: { // MSG_RI_BRING_NAVIGATOR_TO_FRONT
                    Log.d(TAG, "ctso2:PtvService MSG_RI_BRING_NAVIGATOR_TO_FRONT result = " + (message.arg1 == 0 ? " OK " : " Error " + message.arg1));
                    // Moving on to go-to-main (600) happens only when navigationStarted is set, so
                    // bringing the navigator forward for other reasons does not restart routing.
                    if (message.arg1 == 0 && navigationStarted) {
                        Log.d(TAG, "ctso2:PtvService bringToFront step 1.1 in new navigation. Next: go to main screen");
                        sendMessageCode(600); // MSG_RI_GO_TO_MAIN
                    } else if (message.arg1 == 0) {
                        Log.d(TAG, "ctso2:PtvService bringToFront seems not to be called as part of a new navigation. Do not send next step.");
                    }
                    // Every successful bring-to-front tells a visible UI that the request
                    // succeeded, whether or not it was part of a new route.
                    if (message.arg1 == 0 && DeliveryState.uiVisible) {
                        Intent intent = new Intent("NaviBackgroundService");
                        intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodShowServerResult.ordinal());
                        intent.putExtra("requestID", 1);
                        intent.putExtra("returnCode", ApiError.OK);
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    }
                    break;
                }
                case 1001: { // MSG_RI_GET_NAVIGATOR_VERSION
                    if (message.arg1 == 0) {
                        if (message.getData() != null && message.getData().containsKey("Version")) {
                            ptvVersion = message.getData().getString("Version");
                            if (ptvVersion != null && !ptvVersion.isEmpty()) {
                                // Normalises the version label: "Build: 9.1" has its "Build: "
                                // prefix replaced, and a value without it, such as "9.1", gets the
                                // same prefix added in front.
                                ptvVersion = ptvVersion.replace("Build: ", "PTV Navigator:");
                                if (!ptvVersion.startsWith("PTV")) {
                                    ptvVersion = "PTV Navigator:" + ptvVersion;
                                }
                                Log.d(TAG, "ctso2:PtvService PTV version = " + ptvVersion);
                                try {
                                    String oldVersion = getDbService().getString("navi_version", null);
                                    // Any change from the stored version, or no stored version at
                                    // all, sets navi_updated before the new value is saved.
                                    if (oldVersion == null || oldVersion.isEmpty() || !oldVersion.equals(ptvVersion)) {
                                        getDbService().putBoolean("navi_updated", true);
                                    }
                                    getDbService().putString("navi_version", ptvVersion);
                                } catch (Throwable th) {
                                    Log.e(TAG, "ctso2:PtvService MSG_RI_GET_NAVIGATOR_VERSION error writing ptvVersion to DB: ", th);
                                }
                                // The success broadcast is sent even if the database writes above
                                // failed, because the catch only logs the error.
                                Intent intent = new Intent("NaviBackgroundService");
                                intent.putExtra("NaviMethod", DeliveryNaviListener.NaviMethod.methodFindServerResult.ordinal());
                                intent.putExtra("requestID", 1);
                                intent.putExtra("returnCode", ApiError.OK);
                                intent.setPackage(getPackageName());
                                sendBroadcast(intent);

                            } else {
                                Log.e(TAG, "ctso2:PtvService MSG_RI_GET_NAVIGATOR_VERSION answer error none but version is not filled?! Cannot write Version info to contoso server");
                            }
                        } else {
                            Log.e(TAG, "ctso2:PtvService handleMessage MSG_RI_GET_NAVIGATOR_VERSION: No errorcode but Version not in Bundle");
                        }
                    } else if (message.arg1 == 3) {
                        Log.e(TAG, "ctso2:PtvService handleMessage MSG_RI_GET_NAVIGATOR_VERSION: Failed.");
                    } else {
                        Log.e(TAG, "ctso2:PtvService handleMessage MSG_RI_GET_NAVIGATOR_VERSION: ErrorCode(arg1) = " + message.arg1);
                    }
                    break;
                }
                case 1002: { // MSG_RI_GET_INSTALLED_FEATURES
                    if (message.arg1 == 0) {
                        Log.d(TAG, "ctso2:PtvService GetInstalledFeatures succeeded.");
                        ArrayList<String> featuresList = message.getData().getStringArrayList("Features");
                        for (String featuresRaw : featuresList) {
                            // Each feature is a semicolon-separated string: "12;3;Maps;Desc" logs
                            // four fields, a fifth part is logged as the version name, and fewer
                            // than four parts are skipped.
                            String[] features = featuresRaw.split(";");
                            if (features.length < 4) {
                                Log.e(TAG, "ctso2:PtvService Invalid feature receieved (less than 4 Parts). Raw String = " + featuresRaw);
                                continue;
                            }
                            Log.d(TAG, "ctso2:PtvService FeatureId: " + features[0]);
                            Log.d(TAG, "ctso2:PtvService FeatureVersionId: " + features[1]);
                            Log.d(TAG, "ctso2:PtvService FeatureName: " + features[2]);
                            Log.d(TAG, "ctso2:PtvService FeatureDescription: " + features[3]);
                            if (features.length > 4) {
                                Log.d(TAG, "ctso2:PtvService FeatureVersionName: " + features[4]);
                            }
                        }
                    } else if (message.arg1 == 3) {
                        Log.e(TAG, "ctso2:PtvService handleMessage MSG_RI_GET_INSTALLED_FEATURES: Failed.");
                    } else {
                        Log.e(TAG, "ctso2:PtvService handleMessage MSG_RI_GET_INSTALLED_FEATURES: ErrorCode(arg1) = " + message.arg1);
                    }
                    break;
                }
                case 600: { // MSG_RI_GO_TO_MAIN
                    // Code 100000 counts as success here, so a navigator already on its main
                    // screen still moves on to stopping navigation.
                    if ((message.arg1 == 0 || message.arg1 == 100000) && navigationStarted) {
                        Log.d(TAG, "ctso2:PtvService MSG_RI_GO_TO_MAIN OK/Already. step 1.2 in new navigation. Next: stopNavigation");
                        sendMessageCode(305); // stop navigation
                    } else if (message.arg1 == 0) {
                        Log.d(TAG, "ctso2:PtvService MSG_RI_GO_TO_MAIN seems not to be called as part of a new navigation. Do not send next step.");
                    }
                    break;
                }
                case 305: { // stop navigation
                    if (message.arg1 == 0 && navigationStarted) {
                        Log.d(TAG, "ctso2:PtvService step 2 of new navigation finished: current navigation stopped (or return to main menu). Now step 3 delete all stations.. ");
                        // Step 3: deleting every station makes sure the new destination becomes
                        // the only station before it is added.
                        sendMessageCode(101); // delete all stations
                    }
                    break;
                }
                case 101: { // delete all stations
                    if (message.arg1 == 0) {
                        if (navigationStarted) {
                            Log.d(TAG, "ctso2:PtvService step 3 of new navigation finished: all stations deleted. Now step 4 add new station.. ");
                            startNavigationToCurrentStation();
                        } else {
                            Log.d(TAG, "ctso2:PtvService all stations deleted. This seems not to be part of new navigation by contosoapp. Driver action? ");
                        }
                    }
                    // Code 110 sends the go-to-main request again, and while navigationStarted is
                    // set that re-enters the chain at the stop step.
                    if (message.arg1 == 110) {
                        sendMessageCode(600); // MSG_RI_GO_TO_MAIN
                    }
                    break;
                }
                case 300: { // MSG_RI_START_NAVIGATION
                    if (message.arg1 == 0) {
                        Log.d(TAG, "ctso2:PtvServicex+x+x Route wurde berechnet.. Updates sollten nun kommen (wenn Gps da ist)x+x+x (step 5/5 of new navigation complete)");
                        if (getDestination() == null) {
                            Log.w(TAG, "ctso2:PtvService navigation started but no currentPosition set. Assume driver action.");
                        } else {
                            // After a successful start, the route coordinates are saved as zeros,
                            // then the same three routing-state calls used for failures below
                            // reset the flags.
                            getDestination().saveRouteCoordinates(getDbService(), 0, 0);
                        }
                        setRoutingInProgress(false);
                        setGpsEnabled(true);
                        onRoutingFlagChanged(false);
                        Log.d(TAG, "ctso2:PtvServiceOK answer to MSG_RI_START_NAVIGATION. Delete failed coordinate settings. setDestinationStarted = false, setDestinationFinished = true");
                    } else if (message.arg1 == 2) {
                        Log.d(TAG, "ctso2:PtvService navigation started. Routing still in progress (longtime operation)..");
                    } else if (message.arg1 == 114 || message.arg1 == 200 || message.arg1 == 201) {
                        // navigation could not be started: reset the routing state
                        if (getDestination() != null) {
                            getDestination().saveCoordinates(getDbService(), null, null);
                        }

                        setRoutingInProgress(false);
                        setGpsEnabled(true);
                        onRoutingFlagChanged(false);
                    }
                    break;
                }
                default: {
                    // Unknown replies return without further handling, and their code is logged so
                    // it can be looked up.
                    Log.e(TAG, "ctso2:PtvService handleMessage: yet unimplemented action. Look up PTV constants. what = " + message.what);
                    return;
                }
            }

        }
    }


}
