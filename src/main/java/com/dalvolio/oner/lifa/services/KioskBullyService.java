package com.dalvolio.oner.lifa.services;

import androidx.core.app.NotificationCompat;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dalvolio.oner.lifa.MainActivity;
import com.dalvolio.oner.lifa.R;
import com.dalvolio.oner.lifa.db.DBShare;

import java.util.Calendar;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class KioskBullyService extends Service {
    private final int pollDelayMs = 500;

    private final int minuteMs                   = 60*1000;
    private final int defaultPlayStoreSeconds    = 30;
    private       boolean terminated             = false;
    private       int     tempUnlockRemaining;
    int     tickCount;
    private final int     defaultRearmSeconds         = 15 * 60;
    private       boolean playStorePending            = false;
    private       boolean playStoreAllowed            = false;
    private       DBShare.DbBinder db                 = null;
    private       boolean  dbBinding                  = false;
    private       ServiceConnection dbConnection      = null;
    public        boolean  subSettingsAllowed         = false;
    public        boolean  subSettingsActive          = false;
    BroadcastReceiver subSettingsReceiver             = null;
    BroadcastReceiver btReceiver;
    private       BroadcastReceiver finishReceiver         = null;
    private       String            allowedAppsCsv         = "init";
    private       BullyState        state;
    private       String[]          userAllowedPackages    = null;
    private       Handler           mainHandler            = null;
    private       Runnable          tickRunnable;
    private       ActivityManager   activityManager;
    public        Boolean           telephoneButtonOn      = null;
    private       Boolean           statusBarCloseOn       = null;
    Handler           bgHandler              = null;
    HandlerThread     bgThread               = null;
    boolean       btCoupling                               = false;

    private enum BullyState { HOT, TEMP_OFF }


    public KioskBullyService() {
        super();
    }

    String lastFrontPackage = "unkown";

    /**
     * Reposts itself before doing any work, so an exception later in this tick does not end the
     * polling loop. After onDestroy or stopService the flag is set and the loop stops reposting.
     */
    private void tickCheck() {
        running = true;
        if (terminated) Log.e("w4f2:KioskBullyService", "w4f2:KioskBullyService error! KioskBullyService.isTerminated == true but I am still working...");
        else getBgHandler().postDelayed(tickRunnable, pollDelayMs);

        int iMod = 10;
        // tickCount cycles from 0 to 19. With a 500 ms poll delay, the allowed list is reloaded
        // every 20 ticks, which is about every 10 seconds.
        tickCount = (tickCount + 1) % (iMod * 2);

        if (tickCount % (iMod*2) == 0) reloadAllowedPackages();

        // In TEMP_OFF the loop keeps ticking but skips every check, so nothing is pushed away
        // while unlocked; each tick counts the unlock down, and at its end the state is HOT again.
        if (state == BullyState.TEMP_OFF && (tempUnlockRemaining -= pollDelayMs) <= 0) {
            tempUnlockRemaining = -1;
            state = BullyState.HOT;
        }
        if (state == BullyState.HOT) {
            collapseStatusBar();
            String[] runningClass = getFrontApp();

            if (!runningClass[0].equals(lastFrontPackage)) {
                Log.v("w4f2:KioskBullyService", "w4f2:KioskBullyService bully running. front class changed to: " + runningClass[0]);
                lastFrontPackage = runningClass[0];
            }

            // While a forbidden package stays in front, MainActivity is started again on every
            // tick, about twice a second.
            if (isForbidden(runningClass[0], runningClass[1])) {
                Log.d("w4f2:KioskBullyService", "w4f2:KioskBullyService " + runningClass[0] + " class: " + runningClass[1] + " forbidden >> Start Kiosk");
                Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.setClassName(this, MainActivity.class.getName());
                    // A Service context has no task of its own, so NEW_TASK is required to start
                    // an activity from here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }
        }
    }

    private void onPlayStoreTimeout() {
        setPlayStoreAllowed(false);
    }

    /**
     * If the read fails, the previous csv and array are kept unchanged.
     */
    private void reloadAllowedPackages() {
        try {
            allowedAppsCsv = getDb().getString("kiosk_allowed_apps_csv", "");
            // An empty csv splits into a one-element array holding "". isForbidden matches against
            // allowedAppsCsv, not this array.
            userAllowedPackages = allowedAppsCsv.split(",");
        } catch (Throwable x) {
            Log.e("w4f2:KioskBullyService", "w4f2:KioskBullyService exception on loadUserAllowedPackages: " + x.getMessage());
        }
    }


    /**
     * Start or stop user defined timer for using Playstore app.
     * @param status true to allow the Playstore, false to revoke it
     */
    private void setPlayStoreAllowed(boolean status) {
        Log.d("w4f2:KioskBullyService", "w4f2:KioskBullyService setPlayStoreAllowed = " + status);
        if (status) {
            try {
                playStoreAllowed = true;
                // startPlayStoreTimer does nothing while a timeout is already pending, so a
                // repeated grant does not extend the running countdown.
                startPlayStoreTimer();
                Intent intent = new Intent();
                    intent.setClassName("com.dalvolio.oner.lifa", MainActivity.class.getName());
                    intent.putExtra("started_by", KioskBullyService.class.getSimpleName());
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);

                    Log.d("w4f2:KioskBullyService", "w4f2:KioskBullyService started activity MainActivity (ui)..WITH kiosk_playstore_active true");

            } catch (Throwable x) {
                Log.e("w4f2:KioskBullyService", "w4f2:KioskBullyService error on setting kiosk_playstore_active to true:" + x.getMessage());
            }

        } else {    // deactivate
            try {
                playStoreAllowed = false;
                // The pending timeout is cancelled and cleared so that the next grant starts a
                // fresh countdown.
                if (playStoreTimeout != null) getBgHandler().removeCallbacks(playStoreTimeout);
                playStoreTimeout = null;

                getDb().putBoolean("kiosk_playstore_active", false);
                Intent intent = new Intent();
                    intent.setClassName("com.dalvolio.oner.lifa", MainActivity.class.getName());
                    intent.putExtra("started_by", KioskBullyService.class.getSimpleName());
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                Log.d("w4f2:KioskBullyService", "w4f2:KioskBullyService started activity MainActivity (ui)..WITH playstore_active false");

            } catch (Throwable x) {
                Log.e("w4f2:KioskBullyService", "w4f2:KioskBullyService error on setting kiosk_playstore_active to false:" + x.getMessage());
            }
        }
    }
    private Integer  playStoreSeconds = null;
    private Runnable playStoreTimeout = null;

    /**
     * Return true if package is NOT allowed by user setting..
     * @return whether forbidden or not.
     */
    private boolean isForbidden(String packageName, String className) {
        boolean allowed;
        // An unknown front app is never pushed away.
        if (packageName == null) return false;

        // allow the Playstore while its usage is granted
        if (    playStoreAllowed &&
                (   packageName.startsWith("com.android.vending") ||
                    packageName.startsWith("com.google.android.finsky")
                )
        ) {
                    return false;
        }

        // Leaving settings for any other package ends the sub-settings grant. One
        // KIOSK_ALLOW_SUBSETTINGS broadcast therefore covers a single visit to settings.
        if (subSettingsActive && !packageName.startsWith("com.android.settings")) {
            Log.w("w4f2:KioskBullyService", "w4f2:KioskBullyService isForbidden: on leaving sub settings: disallow entering settings again.");
            subSettingsAllowed = false; // until access is granted again by KIOSK_ALLOW_SUBSETTINGS
            subSettingsActive  = false;
        }

        // get list of user allowed packages from db if not already loaded
        if (allowedAppsCsv == null || allowedAppsCsv.isEmpty() || allowedAppsCsv.equals("init")) {
            try {
                allowedAppsCsv = getDb().getString("kiosk_allowed_apps_csv", "");
            }
            catch (Throwable x) {
                Log.e("w4f2:KioskBullyService", "w4f2:KioskBullyService error reading kiosk_allowed_apps_csv: ", x);
                allowedAppsCsv = "";
            }
            Log.d("w4f2:KioskBullyService", "w4f2:KioskBullyService kiosk_allowed_apps_csv = " + allowedAppsCsv);
        }

        // we process 3 cases: Telephone,Settings and user allowed apps
        //
        allowed = false;

        // For settings, checks apply in this order: the sub-settings grant, then Bluetooth
        // coupling, then dialog classes, and last the user list.
        if      (packageName.startsWith("com.android.settings")) {
            if (subSettingsAllowed) {
                Log.w("w4f2:KioskBullyService", "w4f2:KioskBullyService allow sub settings for w4f permission handling.");
                subSettingsActive = true;
                return false;
            } else {
                if (btCoupling) return false; // allow settings while bluetooth coupling is in progress
                if (isSettingsDialog(className)) return false; // allow settings dialogs
                // This is a substring match on the whole csv string, not a per-entry comparison.
                allowed = allowedAppsCsv.contains("com.android.settings");
            }

        } else if (isTelephoneButtonOn() && ( packageName.startsWith("com.android.dialer")
                || packageName.startsWith("com.android.contacts") || packageName.startsWith("com.android.phone")))
        {
            allowed = true;

        } else if (packageName.startsWith("com.android.settings")) {
            if (btCoupling) return false; // allow settings while bluetooth coupling is in progress
            if (isSettingsDialog(className)) return false; // allow settings dialogs
            allowed = allowedAppsCsv.contains("com.android.settings");

        } else    if  ( packageName.startsWith("com.dalvolio") ||
                        packageName.startsWith("de.dalvolio")  ||
                        packageName.equals("android")
                ) return false;

        else {
                if (allowedAppsCsv == null || allowedAppsCsv.isEmpty() || allowedAppsCsv.equals("init"))
                try {
                    allowedAppsCsv = getDb().getString("kiosk_allowed_apps_csv", "");
                } catch(Throwable x) {
                    Log.e("w4f2:KioskBullyService", "w4f2:KioskBullyService error reading kiosk_allowed_apps_csv: ", x);
                    allowedAppsCsv = "";
                }

                // Substring match: for example, "com.foo" counts as allowed when the csv contains
                // "com.foo.bar".
                allowed = allowedAppsCsv.contains(packageName);
        }

        return ! allowed;
    }


    /**
     * Starts the service in foreground, handles a playstore allowance request and starts the bully
     * once the db is available.
     *
     *  @param intent start intent, may carry "allow_playstore"
     *  @param flags flags
     *  @param startId startId
     *  @return StartService value (Sticky)
     */

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        Log.d("w4f2:KioskBullyService", "w4f2:KioskBullyService onStartCommand: waiting for db connection");
        startForeground(18061939, buildNotification());
        registerSubSettingsReceiver();

        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());

        // If the db is not bound yet, this call only starts the binding. onServiceConnected then
        // evaluates playStorePending.
        if (intent != null && intent.hasExtra("allow_playstore")) {
            if (getDb() != null) {
                // playStoreSeconds is read once and cached. Only onServiceConnected reads it
                // again.
                if (playStoreSeconds == null) {
                        try {
                            playStoreSeconds  = getDb().getInt("kiosk_playstore_sec", 0);
                        } catch (Throwable x) {
                            Log.e("w4f2:KioskBullyService", "w4f2:KioskBullyService onStartCommand: error reading kiosk_playstore_sec: " + x.getMessage());
                        }
                }

                if (playStoreSeconds != null) {
                    // A value of 0 or less means the Play Store grant is disabled, so the request
                    // revokes it instead.
                    if (playStoreSeconds <= 0) {
                        setPlayStoreAllowed(false);
                        playStorePending = false;
                        Log.w("w4f2:KioskBullyService", "w4f2:KioskBullyService onReceive allow playstore: funktion is disabled in KMP. Ignoring command!");
                    } else {
                        Log.d("w4f2:KioskBullyService", "w4f2:KioskBullyService allow playstore command received. starting countdown");
                        setPlayStoreAllowed(true);
                    }
                } else {
                    // The read failed, so the request is kept pending until onServiceConnected
                    // reads the value again.
                    playStorePending = true;
                }
            } else playStorePending = true;

        } else {
            // A plain start, before any tick loop exists, clears any Play Store grant left in the
            // db.
            if (tickRunnable == null && getDb() != null) {
                Log.d("w4f2:KioskBullyService", "w4f2:KioskBullyService kiosk gets hot! resetting playstore variable in db");
                playStoreAllowed = false;
                if (playStoreTimeout != null) getBgHandler().removeCallbacks(playStoreTimeout); // ensure timeout is removed
                playStoreTimeout = null;
                try {
                    getDb().putBoolean("kiosk_playstore_active", false);
                } catch (Throwable x) {
                    Log.e("w4f2:KioskBullyService", "w4f2:KioskBullyService onStartCommand error setting kiosk_playstore_active to false: " + x.getMessage());
                }
            }
        }

        // startBully creates the tick loop only once, so calling it again does not start a second
        // loop.
        if (getDb() != null) startBully();

        return START_STICKY;
    }

    /**
     * Created lazily. The tick loop and the Play Store timeout both run on this single background
     * thread.
     */
    public Handler getBgHandler() {
        if (bgThread == null) {
            bgThread = new HandlerThread("KioskBullyBG1");
            bgThread.start();
        }
        if (bgHandler == null) bgHandler = new Handler(bgThread.getLooper());
        return bgHandler;
    }
    private static boolean running = false;

    /**
     * Returns null until onServiceConnected has run. dbBinding prevents a second bind while the
     * first is still pending.
     */
    public DBShare.DbBinder getDb() {
        if (db == null && ! dbBinding) {
            dbBinding = true;
            dbConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    dbBinding = false;
                    db = (DBShare.DbBinder)service;
                    Log.d("w4f2:KioskBullyService","w4f2:KioskBullyService db connected.");
                    try {
                        // When the connection arrives, the cached playStoreSeconds is replaced
                        // with the db value, and any pending Play Store request is resolved.
                        playStoreSeconds = getDb().getInt("kiosk_playstore_sec", 0);
                        if (playStoreSeconds > 0 && playStorePending ) {
                            Log.d("w4f2:KioskBullyService", "w4f2:KioskBullyService onDbConnect: allow playstore for " + playStoreSeconds + " seconds.");
                            playStorePending = false;
                            setPlayStoreAllowed(true);

                        } else if (playStoreSeconds <= 0) {
                            Log.d("w4f2:KioskBullyService", "w4f2:KioskBullyService onDbConnect: ignore allow playstore command: kiosk_playstore_sec <=0");
                            setPlayStoreAllowed(false);
                            playStorePending = false;
                        }
                    } catch (Throwable x) {
                        Log.w("w4f2:KioskBullyService", "w4f2:KioskBullyService unable to read iAllowPlaystoreSek from db. Deaktivating that function (use 0)");
                        playStoreSeconds = 0;
                    }

                    // The service keeps running only when kiosk_ishot is true. Otherwise it stops
                    // itself.
                    try {
                        Boolean isHot = getDb().getBoolean("kiosk_ishot", false);
                        if (isHot) {
                            startBully();
                        } else {
                            Log.d("w4f2:KioskBullyService", "w4f2:KioskBullyService db connection ready but kiosk_ishot = false. Terminating self");
                            stopSelf();
                        }
                    } catch (Throwable x) {
                        Log.e("w4f2:KioskBullyService", "w4f2:KioskBullyService db onServiceConnected: error getting RUNTIME_SETTING_PROTECTION_ACTIVE_BOOL: " + x.getMessage());
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {db = null;}
            };

            Intent it = new Intent();
                it.setClassName("com.dalvolio.oner.lifa", DBShare.class.getName());
                it.putExtra("caller", "KioskBullyService");
            try {
                bindService(it, dbConnection, BIND_AUTO_CREATE);
                Log.d("w4f2:KioskBullyService","w4f2:KioskBullyService start binding DB..");
            } catch (Throwable x) {
                Log.e("w4f2:KioskBullyService", "w4f2:KioskBullyService exception in BINDER_RESTART handler.");
            }
        }
        return db;
    }

    /**
     * Obtain foreground (topmost) activity
     * @return array of strings containing package ({@code index [0]}) and class name ({@code index [1]}, always empty).
     */

    public String[] getFrontApp() {
        return getForegroundApp(this, 1);
    }
    /**
     * Gets the current front app
     * @return a string[] array containing package name at [0] and empty string instead of class at [1]
     */
    public static String[] getForegroundApp(Context context, int queryIntervalMinutes) {
        String currentApp = "";
        // item 1 stays emtpy since class name ist not available by usage times system
        UsageStatsManager usage = (UsageStatsManager)context.getSystemService(USAGE_STATS_SERVICE);
        Calendar calendar = Calendar.getInstance();
        // A positive interval is negated, so the window always reaches back from now.
        calendar.add(Calendar.MINUTE, (queryIntervalMinutes > 0 ? queryIntervalMinutes * -1 : queryIntervalMinutes));
        long start = calendar.getTimeInMillis();
        long end   = Calendar.getInstance().getTimeInMillis();
        List<UsageStats> appList = usage.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,  start, end);

        if (appList != null && !appList.isEmpty()) {
            SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();
            for (UsageStats usageStats : appList) {
                // Keys are timestamps. Two entries with the same lastTimeUsed keep only the one
                // seen last.
                mySortedMap.put(usageStats.getLastTimeUsed(),usageStats);
            }
            UsageStats lastAppUsage = mySortedMap.get(mySortedMap.lastKey());

            if (!mySortedMap.isEmpty()) {
                currentApp = lastAppUsage.getPackageName();
            }
        }
        return new String[] { currentApp, "" };
    }

    /**
     * Returns whether intent is a settings offshoot dialog.
     * This is not clean and may become unstable on some android builds/hacks
     * @param className name of class in focus
     * @return true if the class is a settings dialog
     */
    private boolean isSettingsDialog(String className) {
        if (className.toLowerCase().contains("dialog")) return true;
        // com.android.settings.bluetooth.BluetoothPairingDialog needs to get allowed here too
        if ("com.android.settings.bluetooth.BluetoothPairingDialog".equals(className)) return true;

        return false;
    }

    public Notification buildNotification() {
        NotificationCompat.Builder builder;
        // From Android O a notification needs a channel. The channel id here must match the one
        // created in ensureNotificationChannel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(getApplicationContext(), "ConnectionServiceChannel");
            ensureNotificationChannel();
        } else builder = new NotificationCompat.Builder(getApplicationContext());

        Intent         notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("started_by", KioskBullyService.class.getSimpleName());
        PendingIntent pendingIntent;

        // FLAG_IMMUTABLE exists from API 23. Older versions pass no flags.
        if (Build.VERSION.SDK_INT >= 23) pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        else pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        builder.setSmallIcon(R.drawable.w4f_logo_192x192_nobg);
        builder.setContentTitle("way4fleet Kiosk");
        builder.setContentText ("way4fleet verdrängt unerwünschte Apps");
        builder.setContentIntent(pendingIntent);

        return builder.build();
    }

    /**
     * Cached after the first call. If the telephone button is off but an SOS value other than
     * "none" is set, the phone apps are still allowed.
     */
    public boolean isTelephoneButtonOn() {
        if (telephoneButtonOn == null) {
            try {
                telephoneButtonOn = getDb().getBoolean("w4n_tel_button_on", true);
                if (!telephoneButtonOn) {
                    String sosNumber = getDb().getString("w4n_sos_button_on", "none");
                    if (sosNumber != null && !sosNumber.trim().isEmpty() && ! sosNumber.trim().startsWith("none")) telephoneButtonOn = true;
                }
            } catch (Throwable x) {
                Log.e("w4f2:KioskBullyService", "w4f2:KioskBullyService error reading w4n_tel_button_on / w4n_sos_button_on: ", x);
            }

            if (telephoneButtonOn == null) {
                Log.e("w4f2:KioskBullyService", "w4f2:KioskBullyService withTelephone returns null from db! Presume true and continue");
                // Defaults to true when the db gives nothing, and caches it so the db is not asked
                // again on every tick.
                telephoneButtonOn = true; // avoid retrying each time when value is not found in db
            }
        }
        return telephoneButtonOn;
    }

    /**
     * The setting is read only until a read succeeds. After that the cached value is used on every
     * tick.
     */
    public void collapseStatusBar() {
        if (statusBarCloseOn == null && getDb() != null) {
            try {
                statusBarCloseOn = getDb().getBoolean("kiosk_status_bar_close", false);
                Log.d("w4f2:KioskBullyService", "w4f2:KioskBullyService close/suppress status bar? " + statusBarCloseOn);
            } catch (Throwable x) {
                Log.e("w4f2:KioskBullyService", "w4f2:KioskBullyService error reading kiosk_status_bar_close from db: " + x.getMessage());
            }
        }

        if (statusBarCloseOn != null && statusBarCloseOn) {
                Object service = getSystemService("statusbar");
                try {
                    // StatusBarManager.collapsePanels is reached through reflection. A failure is
                    // only logged, and is tried again on the next tick.
                    Class.forName("android.app.StatusBarManager").getMethod("collapsePanels").invoke(service);
                } catch (Throwable any) {
                    Log.e("w4f2:KioskBullyService", "w4f2:KioskBullyService collapsing statusbar seems not to work: " + any.getMessage());
                }
        }
    }

    /**
     * Configure channel for build notifications
     */
    private void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel oChannel = new NotificationChannel( "ConnectionServiceChannel",
                    "way4fleet kiosk bully service",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            oChannel.setSound(null, null);
            oChannel.enableVibration(false);

            NotificationManager ntM = getSystemService(NotificationManager.class);
            ntM.createNotificationChannel(oChannel);
        }
    }

    /**
     * Register broadcast receiver that allows settings while bluetooth devices are being coupled.
     */
    public void registerBtCouplingReceiver() {
        if (btReceiver != null) return;

        btReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("bt_coupling_start")) {
                    Log.d("w4f2:KioskBullyService", "w4f2:KioskBullyService receiving bt_coupling_start");
                    btCoupling = true;
                }
                if (action.equals("bt_coupling_end")) {
                    Log.d("w4f2:KioskBullyService", "w4f2:KioskBullyService receiving bt_coupling_end");
                    btCoupling = false;
                }
            }
        };

        IntentFilter couplingFilter = new IntentFilter("bt_coupling_start");
        couplingFilter.addAction("bt_coupling_end");

        try {
            ContextCompat.registerReceiver (this, btReceiver, couplingFilter, 4);

            Log.d("w4f2:KioskBullyService", "w4f2:KioskBullyService " + "mBtSettingsReceiver" + " registered");
        } catch (Throwable x) {
            Log.e("w4f2:KioskBullyService", "w4f2:KioskBullyService error registering " + "mBtSettingsReceiver" + ": " + x.getMessage());
            // The field is reset after a failed registration, so the next call tries again.
            btReceiver = null;
        }
    }


    /**
     * Register broadcast receiver to allow usage of settings sub pages.
     * This allows also sites leading into sub settings of those sub settings
     */
    public void registerSubSettingsReceiver() {
        if (subSettingsReceiver != null) {
            Log.d("w4f2:KioskBullyService", "w4f2:KioskBullyService registerSubSettingsReceiver already registered");
            return;
        }
        subSettingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The grant stays set until isForbidden sees a package other than settings in
                // front.
                subSettingsAllowed = true;
                Log.w("w4f2:KioskBullyService", "w4f2:KioskBullyService onReceive KIOSK_ALLOW_SUBSETTINGS");
            }
        };
        try {
            ContextCompat.registerReceiver (this, subSettingsReceiver, new IntentFilter("KIOSK_ALLOW_SUBSETTINGS"), 4);
            Log.d("w4f2:KioskBullyService", "w4f2:KioskBullyService " + "mSubSettingsReceiver" + " registered");
        } catch (Throwable x) {
            Log.e("w4f2:KioskBullyService", "w4f2:KioskBullyService error registering " + "mSubSettingsReceiver" + ": " + x.getMessage());
            subSettingsReceiver = null;
        }
    }


    /**
     * Receiver class taking care for temporary kiosk deactivation.
     */
    public class BullyReceiver extends BroadcastReceiver {
        KioskBullyService service;
        @Override
        public void onReceive(Context context, Intent intent) {
            // sec_to_rearm is given in seconds and stored in milliseconds, so 60 becomes 60000. A
            // negative value falls back to 15 × 60 × 1000 = 900000 ms. The service field must be
            // set before a broadcast arrives.
            BaseBundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("sec_to_rearm")) service.tempUnlockRemaining = extras.getInt("sec_to_rearm")*1000;

            if (service.tempUnlockRemaining < 0) service.tempUnlockRemaining = defaultRearmSeconds * 1000;
            service.state = BullyState.TEMP_OFF;
            Log.d("w4f2:KioskBullyService", "w4f2:KioskBullyService Temporary Unlock for " + service.tempUnlockRemaining + " sec");
        }
    }

    /**
     * Receiver to get triggered by remote settings service
     */
    public class AllowedAppChangeReceiver extends BroadcastReceiver {
        KioskBullyService service;
        @Override public void onReceive(Context context, Intent intent) {service.reloadAllowedPackages();}
    }


    /**
     * The delay is multiplied by 1000L to keep it a long. Without a stored value it uses 30 s,
     * which is 30000 ms.
     */
    public void startPlayStoreTimer() {
        if (playStoreTimeout != null) return;
        if (playStoreSeconds == null) playStoreSeconds = defaultPlayStoreSeconds;
        playStoreTimeout = this::onPlayStoreTimeout;
        getBgHandler().postDelayed(playStoreTimeout, playStoreSeconds * 1000L);
    }

    /**
     * Safe to call repeatedly. Each call sets the state back to HOT and so ends any temporary
     * unlock.
     */
    public void startBully() {
        Log.d("w4f2:KioskBullyService", "w4f2:KioskBullyService ***  BullyService started  ***");
        running = true;
        registerBtCouplingReceiver();

        if (activityManager == null) activityManager = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);

        if (finishReceiver == null) {
            finishReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only a FINISH broadcast carrying update=true revokes the Play Store grant
                    // and stops the service.
                    if (intent.getBooleanExtra("update", false)) {
                        playStoreAllowed = false;
                        if (playStoreTimeout != null) getBgHandler().removeCallbacks(playStoreTimeout);
                        playStoreTimeout = null;
                        try {
                            getDb().putBoolean("kiosk_playstore_active", false);
                        } catch (Throwable x) {
                            Log.e("w4f2:KioskBullyService", "w4f2:KioskBullyService onReceive FINISH: error setting kiosk_playstore_active to false: " + x.getMessage());
                        }
                        stopSelf();
                    }
                }
            };

            try {
                ContextCompat.registerReceiver (this, finishReceiver, new IntentFilter("com.dalvolio.oner.lifa.FINISH"), 4);
                Log.d("w4f2:KioskBullyService", "w4f2:KioskBullyService finishReceiver (finish) registered");
            } catch (Throwable x) {
                Log.e("w4f2:KioskBullyService", "w4f2:KioskBullyService error registering finishReceiver (finish): " + x.getMessage());
                finishReceiver = null;
            }
        }

        if (userAllowedPackages == null || userAllowedPackages.length < 1) reloadAllowedPackages();
        // -1 marks that no unlock is running. BullyReceiver treats a negative value as a request
        // for the default duration.
        tempUnlockRemaining = -1;
        state = BullyState.HOT;
        if (tickRunnable == null) {
            tickRunnable = this::tickCheck;
            getBgHandler().postDelayed(tickRunnable, pollDelayMs);
        }
    }

    @Override
    public boolean stopService(Intent name) {
        // The flag is set before the handler is cleared, so a tick already running logs an error
        // instead of reposting itself.
        terminated = true;
        if (bgHandler != null) {
            getBgHandler().removeCallbacksAndMessages(null);
            // quitSafely lets a task already due finish, then ends the thread. The fields are
            // cleared so getBgHandler builds a new thread if it is needed again.
            bgThread.quitSafely();
        }

        bgThread              = null;
        bgHandler             = null;
        tickRunnable          = null;

        Log.d("w4f2:KioskBullyService", "w4f2:KioskBullyService *Service stopped*");
        if (finishReceiver != null) try { unregisterReceiver(finishReceiver); } catch (Throwable ignore) {}

        running = false;
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && intent.hasExtra("caller"))
            Log.d("w4f2:KioskBullyService", "w4f2:KioskBullyService use startForegroundServce! onBind from " + intent.getStringExtra("caller"));
        return null;
    }
    @Override
    public void onDestroy() {
        // The tick loop is stopped before the db is released, so no tick touches the db after it
        // is unbound.
        terminated    = true;
        if (bgHandler != null) {
            getBgHandler().removeCallbacksAndMessages(null);
            bgThread.quitSafely();
        }
        bgThread      = null;
        bgHandler     = null;
        tickRunnable  = null;

        try {
            // The Play Store flag is reset only if the db is still bound.
            if (db != null) db.putBoolean("kiosk_playstore_active", false);
            else Log.w("w4f2:KioskBullyService", "w4f2:KioskBullyService onDestroy: unable to set kiosk_playstore_active to false: no db. This will not matter 99.9% of the time!");
        } catch (Throwable ignore) {}

        if (btReceiver != null) {try {unregisterReceiver(btReceiver);} catch (Throwable ignore) {}}

        Log.d("w4f2:KioskBullyService", "w4f2:KioskBullyService *onDestroy*");
        if (finishReceiver != null) try { unregisterReceiver(finishReceiver); } catch (Throwable ignore) {}
        // Unbinding happens last, after the final db write above.
        if (dbConnection != null) try {unbindService(dbConnection); } catch (Throwable ignore) {}

        db = null;
        dbBinding = false;
        running = false;

    }
}
