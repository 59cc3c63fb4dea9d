package de.velravik.android.mti.extension;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.velravik.android.mti.enums.ApiError;

/**
 * MTIHelper class provides commands to communicate with MapTrip application.
 */
public class MTIHelper {
    /**
     * The Broadcast prefix for intent actions to communication with maptrip.
     */
    public static final String BROADCAST_PREFIX = "de.velravik.MTI.";

    /**
     * Package name of the managed Play Store maptrip.
     */
    public static final String MAPTRIP_MANAGED_PLAY_PACKAGE_NAME = "de.velravik.maptrip.managed.playstore";

    /**
     * Default value of package name.
     */
    public static final String MAPTRIP_PACKAGE_NAME_DEFAULT = "de.velravik.maptrip.navi.license";

    // Log tag for the MTIHelper class
    private static final String MTI_HELPER_TAG = "MTIHelper";

    // Companion activity extra keys
    private static final String EXTRA_MTI = "mti";

    private static final String EXTRA_MTI_REQUEST_ID = "mti_request_id";

    private static final String EXTRA_MTI_SHOW_SERVER = "mti_show_server";

    /**
     * Process-wide state: the whole library shares one context, one receiver and one pending
     * timeout, and initialize replaces them.
     */
    private static Context appContext;

    private static MTIReceiver mtiReceiver;

    private static Handler timeoutHandler;

    private static int INIT_TIMEOUT_DELAY = 5000; // timeout for Api.init and Api.findServer responses

    /**
     * Timeout reply for the last Api.init or Api.findServer. Only one is held, so a newer command
     * overwrites it. It is null once delivered.
     */
    private static String json;

    private static String MAPTRIP_PACKAGE_NAME = MAPTRIP_PACKAGE_NAME_DEFAULT;

    /**
     * Returns current package name.
     *
     * @return the string, representing package name.
     */
    public static String getPackageName() {
        return MAPTRIP_PACKAGE_NAME;
    }

    static {
        // Runs when the class is first used. receiveMTIMessage is native and needs this library.
        System.loadLibrary("mti");
    }

    /**
     * Function initializes library
     *
     * @param context application Android context
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static void initialize(Context context) {
        // Unregisters against the previous context before that context is replaced, so a second
        // initialize leaves one receiver, not two.
        if (MTIHelper.mtiReceiver != null) {
            // Unregister prepared receiver if exists
            MTIHelper.unregisterReceiver(MTIHelper.appContext, MTIHelper.mtiReceiver);
        }
        MTIHelper.appContext = context;

        MTIHelper.mtiReceiver = new MTIReceiver();

        IntentFilter intentFilter = new IntentFilter();
        // Must equal the literal action that MTIReceiver checks for.
        intentFilter.addAction(MTIHelper.BROADCAST_PREFIX + "listener");

        // It was added since SDK version 33(Android Tiramisu)
        if (Build.VERSION.SDK_INT >= 33) {
            final int RECEIVER_NOT_EXPORTED = 0x2;
            appContext.registerReceiver(MTIHelper.mtiReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(MTIHelper.mtiReceiver, intentFilter);
        }
    }

    public static Context getAppContext() {
        return MTIHelper.appContext;
    }

    public static int getInitTimeoutDelay() {
        return INIT_TIMEOUT_DELAY;
    }

    /**
     * Function stops timeout
     */
    static void resetTimeout() {
        if (MTIHelper.timeoutHandler != null) {
            // Cancels the pending timer. MTIHelper.json keeps its value until the next command
            // overwrites it.
            MTIHelper.timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Function passes a received JSON message to the native library
     *
     * @param json JSON message
     */
    protected static native void receiveMTIMessage(String json);

    /**
     * Function sends caught MTI Command JSON message to maptrip and creates timeout quasi response if necessary
     *
     * @param json JSON messages
     */
    protected static void sendMTIMessage(String json) {
        // Make sure we are initialized
        if (appContext == null) {
            // Before initialize, or after uninitialize, the message is dropped without error.
            return;
        }

        // Special case for platform API level > 28: convert Api.showServer to start Companion Activity
        try {
            MTIJsonData jsonData = new MTIJsonData(json);
            String commandId = jsonData.getCommandId();
            Integer requestId = jsonData.getRequestId();
            // On API levels above 28, Api.showServer starts the companion activity instead of
            // being broadcast, and no timeout is armed.
            if ((Build.VERSION.SDK_INT > 28) && commandId.equalsIgnoreCase("Api.showServer")) {
                MTIHelper.showServerFromCallingApp(requestId);
                return;
            }

            // Only these two commands get a local timeout reply.
            String timeoutReplyID = null;
            if (commandId.equalsIgnoreCase("Api.init")) {
                timeoutReplyID = "ApiListener.initResult";
            } else if (commandId.equalsIgnoreCase("Api.findServer")) {
                timeoutReplyID = "ApiListener.findServerResult";
            }

            // Prepare quasi timeout response for several commands when necessary
            if (timeoutReplyID != null) {
                MTIJsonData jsonDataTimeout = new MTIJsonData();
                jsonDataTimeout.setCommandId(timeoutReplyID);
                // Uses the same requestId as the command, so the caller can pair the timeout reply
                // with its request. A null requestId throws here; the catch then skips the
                // timeout, and the command is still sent.
                jsonDataTimeout.setRequestId(requestId);
                jsonDataTimeout.setReturnCode(ApiError.TIMEOUT.getIntVal());

                MTIHelper.json = jsonDataTimeout.getJSON();

                // activate response timeout
                MTIHelper.startTimeout(MTIHelper.INIT_TIMEOUT_DELAY);
            }
        } catch (Exception e) {
        }

        // Pass MTI command to maptrip app
        Intent broadcastIntent = new Intent();
        // Also reached when parsing failed, for example for a message without a command. In that
        // case the raw JSON is sent unchanged.
        broadcastIntent.setAction(MTIHelper.BROADCAST_PREFIX + "command");
        // Delivery goes only to the configured package.
        broadcastIntent.setPackage(MTIHelper.MAPTRIP_PACKAGE_NAME);
        broadcastIntent.putExtra("json", json);
        MTIHelper.appContext.sendBroadcast(broadcastIntent);
    }

    /**
     * Affects only timers started afterwards. A timer already running keeps its delay.
     */
    public static void setInitTimeoutDelay(int timeoutMillis) {
        if (timeoutMillis <= 0) {
            throw new IllegalArgumentException("Delay should be greater than 0");
        }
        MTIHelper.INIT_TIMEOUT_DELAY = timeoutMillis;
    }

    /**
     * Selects the package name of the maptrip application to communicate with.
     *
     * @param isManagedPlay <b>true</b> value means access for package
     *                      <i>de.velravik.maptrip.managed.playstore</i>;
     *                      <b>false</b> value means access for package
     *                      <i>"de.velravik.maptrip.navi.license"</i>.
     */
    public static void setIsMapTripManagedPlayStore(boolean isManagedPlay) {
        if (isManagedPlay) {
            MTIHelper.MAPTRIP_PACKAGE_NAME = MAPTRIP_MANAGED_PLAY_PACKAGE_NAME;
        } else {
            MTIHelper.MAPTRIP_PACKAGE_NAME = MAPTRIP_PACKAGE_NAME_DEFAULT;
        }
    }

    /**
     * The name is not validated. A later setIsMapTripManagedPlayStore call replaces it.
     */
    public static void setPackageName(String packageName) {
        MTIHelper.MAPTRIP_PACKAGE_NAME = packageName;
    }

    /**
     * Function starts Companion Activity of maptrip.
     *
     * @param requestId The request ID of the "Api.showServer" call
     */
    private static void showServerFromCallingApp(Integer requestId) {
        String packageName = MTIHelper.MAPTRIP_PACKAGE_NAME;
        String activityPath = "de.velravik.maptrip.CompanionActivity";

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, activityPath));
        // Needed because the activity is started from an application context, not from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(MTIHelper.EXTRA_MTI_SHOW_SERVER, true);
        intent.putExtra(MTIHelper.EXTRA_MTI, true);
        intent.putExtra(MTIHelper.EXTRA_MTI_REQUEST_ID, requestId);
        MTIHelper.appContext.startActivity(intent);
    }

    /**
     * Function starts the timeout for the response
     *
     * @param delay - timeout delay in milliseconds
     */
    private static void startTimeout(int delay) {
        if (MTIHelper.timeoutHandler == null) {
            MTIHelper.timeoutHandler = new Handler(Looper.getMainLooper());
        }

        // Clears any earlier timer, so only the latest command's timeout can fire.
        MTIHelper.timeoutHandler.removeCallbacksAndMessages(null);
        MTIHelper.timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The reply is sent once and then cleared, so it is never delivered twice.
                if (MTIHelper.json != null) {
                    MTIHelper.receiveMTIMessage(MTIHelper.json);
                    MTIHelper.json = null;
                }
            }
        }, delay);
    }

    /**
     * Function releases library
     */
    public static void uninitialize() {
        // Returns early when not initialized, so a second call has no effect.
        if (MTIHelper.appContext == null) {
            return;
        }
        if (MTIHelper.mtiReceiver != null) {
            MTIHelper.unregisterReceiver(MTIHelper.appContext, MTIHelper.mtiReceiver);

            MTIHelper.mtiReceiver = null;
        }
        MTIHelper.appContext = null;
    }

    /**
     * Function for unregistering Broadcast Receiver
     *
     * @param context  application context
     * @param receiver BroadcastReceiver instance
     */
    private static void unregisterReceiver(Context context, MTIReceiver receiver) {
        if (context != null) {
            try {
                // Throws IllegalArgumentException if the receiver is not registered; that is
                // logged and ignored.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Log.d(MTIHelper.MTI_HELPER_TAG, "Could not unregister MTIReceiver. Probably it was unregistered already.");
            }
        }
    }
}
