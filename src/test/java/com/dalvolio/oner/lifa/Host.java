package com.dalvolio.oner.lifa;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvolio.oner.lifa.db.DBShare;
import com.dalvolio.oner.lifa.helper.ResourceManager;
import com.dalvolio.oner.lifa.plugin.COMMU;
import com.dalvolio.oner.lifa.services.ConnectionService;
import com.dalvolio.oner.lifa.services.GpsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.GatePlugin;

/**
 * The host's part under Robolectric: the device (its id and permissions), the binders of the
 * services that the app binds, creating the services that it starts, the activities that it
 * opens, and the gate plugin's stand-in.
 */
public class Host {

    /**
     * The telephony shadow reports this id, and tests expect it inside the commands that the app
     * queues.
     */
    public static final String DEVICE_ID = "356938035643809";

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Insertion order is creation order, which end() walks backwards.
     */
    public final Map<Class<?>, Service> services = new LinkedHashMap<>();

    /**
     * gateAddress: where w4n_server_url points, or null to leave it; settings: pairs of a key and
     * its Integer, Boolean or String value, stored before the app's services start
     */
    public Host(String gateAddress, Object... settings) throws Exception {
        // Setting LIFA_LOG sends Robolectric's log to stdout.
        if (System.getenv("LIFA_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        // Unbinding then does not call the app's onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // one storage for all tests, as the app keeps its folders in static fields
        File storage = new File("target/sdcard").getAbsoluteFile();
        // Files left by the previous test are removed, since every test shares this folder.
        deleteAll(storage);
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // Only these four are granted, so a permission screen still asks for any other, such as
        // READ_CALL_LOG.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(DEVICE_ID);
        // The device sees no cells: an empty list.
        shadowOf(app.getSystemService(TelephonyManager.class)).setAllCellInfo(new ArrayList<>());
        // The DB comes first, because db() reads it from services and the settings below are
        // written through it.
        bindable(DBShare.class, "com.dalvolio.osk.DB");
        if (gateAddress != null)
            db().setStringSetting("w4n_server_url", gateAddress);
        // Settings come in pairs. An odd count throws on settings[i + 1]. A value that is neither
        // Integer nor Boolean is cast to String, so a Long throws, and null is stored as a null
        // string.
        for (int i = 0; i < settings.length; i += 2) {
            String key = (String) settings[i];
            if (settings[i + 1] instanceof Integer)
                db().setIntSetting(key, (Integer) settings[i + 1]);
            else if (settings[i + 1] instanceof Boolean)
                db().setBoolSetting(key, (Boolean) settings[i + 1]);
            else
                db().setStringSetting(key, (String) settings[i + 1]);
        }
        bindable(GpsService.class, "com.dalvolio.osk.GPS", "com.dalvolio.osk.GPS_Filter");
        // These are created after the settings, so their onCreate already sees them.
        // ConnectionService must exist before the plugin takes its binder.
        bindable(ConnectionService.class, "com.dalvolio.osk.COMMU");
        // the gate plugin, another app: its receiver for the home screen's SEND
        app.registerReceiver(new GatePlugin(db(), COMMU.Stub.asInterface(services.get(ConnectionService.class).onBind(new Intent()))),
                new IntentFilter(GatePlugin.SEND), Context.RECEIVER_EXPORTED);
    }

    /** creates the service and registers its binder for the app's binds, with each action or none */
    public <T extends Service> T bindable(Class<T> cls, String... actions) {
        // An already created service is reused, and its onCreate does not run again.
        T service = create(cls, new Intent(app, cls));
        ComponentName name = new ComponentName(app, cls);
        // One binder serves every bind intent registered below.
        IBinder binder = service.onBind(new Intent(app, cls));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
        // The shadow matches the whole intent, so each action needs its own entry besides the
        // action-less one.
        for (String action : actions)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(name), name, binder);
        return service;
    }

    /** another app's service, as its binder, for the app's binds without an action */
    public void bindableAt(ComponentName name, IBinder binder) {
        // Only an action-less explicit intent reaches this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
    }

    /** installs another app, with no activity of its own */
    public void install(String packageName) {
        // With no activities, the package can be found by the package manager but cannot be
        // launched.
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> T create(Class<T> cls, Intent intent) {
        // There is one instance per class, as on a device, so a second start or bind reaches the
        // same service.
        if (!services.containsKey(cls))
            services.put(cls, Robolectric.buildService(cls, intent).create().get());
        return (T) services.get(cls);
    }

    /** the app's process ends: its services stop, and with them their threads */
    public void end() {
        // Services stop in reverse creation order, so DBShare, created first, stops after the
        // services that use it.
        List<Service> started = new ArrayList<>(services.values());
        Collections.reverse(started);
        for (Service service : started)
            try {
                service.onDestroy();
            } catch (Throwable t) {
                // a service that can't stop cleanly is gone with the process all the same
            }
        ResourceManager.destroyInstance("process ended");
    }

    public DBShare.DbBinder db() {
        // Each call binds anew and needs DBShare to have been created.
        return (DBShare.DbBinder) services.get(DBShare.class).onBind(new Intent());
    }

    /** the device's GPS has a fix there, now */
    public void gpsFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix is stamped with the current wall clock.
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /** creates the services that the app started (of its own package) and runs their start command */
    @SuppressWarnings("unchecked")
    public void startServices() throws ClassNotFoundException {
        Intent intent;
        // Each started intent is consumed, including those that are skipped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Every started intent must name its component. Intents for other packages are
            // dropped.
            if (!app.getPackageName().equals(intent.getComponent().getPackageName()))
                continue;
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // The start id is always 1 and the flags are always 0.
            create(cls, intent).onStartCommand(intent, 0, 1);
        }
    }

    /** lets the main looper, its clock and the app's threads run for a while */
    public void run(long millis) throws Exception {
        // The do-while makes at least one pass, even for 0. Each pass moves the looper clock 20 ms
        // and sleeps 20 ms, so run(1500) is about 75 passes. Services started during a pass are
        // created on the same pass.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            startServices();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** opens the activity that the app started last, or null */
    public Activity follow() throws Exception {
        // The intent is consumed even when null is returned.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName()))
            return null;
        // A class that is not an Activity throws here.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteAll(child);
        // Files are deleted before their folder. A missing path or a failed delete is ignored.
        file.delete();
    }

    /** the texts that the screen shows */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // Hidden views, and every child of them, add nothing.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        // Buttons and check boxes are TextViews too, so their labels appear. Views are listed
        // depth-first, e.g. "[Gate server] [url] ".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            sb.append('[').append(((TextView) view).getText()).append("] ");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }
}
