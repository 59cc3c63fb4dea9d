/*
 * Starts the navigation SDK once and relays its reports to a DeliveryNaviListener. The first
 * getInstance builds one dynamic proxy that implements the SDK's four listener interfaces. It
 * registers that proxy with Api, Navigation, Geocoder and Licence, stamps maptripStartTime and
 * calls Api.init. Each callback passes through the proxy's handler into forward, which turns
 * ApiError and Info values into ints, reshapes a few reports and notes whether initResult was OK.
 * It then invokes, by reflection, the listener method with the same name and argument count. The
 * listener is a separate static field read at each callback, so reports that arrive while it is
 * null are dropped.
 */
package naviutil;

import android.content.Context;
import android.util.Log;

import com.dalvolio.oner.lifa.delivery.shared.DeliveryNaviListener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Date;

import de.velravik.android.mti.Api;
import de.velravik.android.mti.ApiListener;
import de.velravik.android.mti.Geocoder;
import de.velravik.android.mti.GeocoderListener;
import de.velravik.android.mti.Licence;
import de.velravik.android.mti.LicenceListener;
import de.velravik.android.mti.Navigation;
import de.velravik.android.mti.NavigationListener;
import de.velravik.android.mti.enums.ApiError;
import de.velravik.android.mti.enums.Info;
import de.velravik.android.mti.extension.MTIHelper;

/**
 * The link to Maptrip through the MTI SDK: it starts the SDK and hands the SDK's reports on to a
 * DeliveryNaviListener, with each ApiError as its int value.
 */
public class IWServiceHolder {

    private static final String TAG = "IWServiceHolder";

    private static IWServiceHolder instance = null;
    private static DeliveryNaviListener listener = null;
    private static boolean initialized = false;
    /** when Maptrip was last asked to start */
    public static long maptripStartTime = 0L;

    /**
     * The single proxy registered under all four listener types; destroyInstance must pass this
     * same reference to each removeListener.
     */
    private final Object forwarder;

    private IWServiceHolder(Context context, String packageName) {
        forwarder = Proxy.newProxyInstance(IWServiceHolder.class.getClassLoader(),
                new Class<?>[]{ApiListener.class, NavigationListener.class, GeocoderListener.class, LicenceListener.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Object's own methods, which the SDK's listener sets call, answer for the proxy itself
                        if (method.getDeclaringClass() == Object.class)
                            switch (method.getName()) {
                                case "equals": return proxy == args[0];
                                case "hashCode": return System.identityHashCode(proxy);
                                default: return TAG + " listener";
                            }
                        // A callback with no parameters gives the handler null; the empty array
                        // lets forward's loop run and match listener methods that take no
                        // arguments.
                        forward(method.getName(), args == null ? new Object[0] : args);
                        return null;
                    }
                });
        // The listeners are added before Api.init is called, so a result reported from init
        // already finds the proxy registered.
        MTIHelper.initialize(context);
        Api.addListener((ApiListener) forwarder);
        Navigation.addListener((NavigationListener) forwarder);
        Geocoder.addListener((GeocoderListener) forwarder);
        Licence.addListener((LicenceListener) forwarder);
        maptripStartTime = System.currentTimeMillis();
        Api.init();
    }

    /**
     * Only the context is used; the other arguments are ignored, and once an instance exists every
     * call returns it whatever context is passed.
     */
    public static IWServiceHolder getInstance(Context context, String packageName, String activityClass, Object unused,
                                              String imei, boolean firstInit) {
        if (instance == null)
            instance = new IWServiceHolder(context, packageName);
        return instance;
    }

    public static void setListener(DeliveryNaviListener naviListener) {
        listener = naviListener;
    }

    public static boolean isRunning() {
        return instance != null;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void destroyInstance() {
        if (instance != null) {
            Api.removeListener((ApiListener) instance.forwarder);
            Navigation.removeListener((NavigationListener) instance.forwarder);
            Geocoder.removeListener((GeocoderListener) instance.forwarder);
            Licence.removeListener((LicenceListener) instance.forwarder);
            MTIHelper.uninitialize();
        }
        instance = null;
        initialized = false;
    }

    public static void log(String text) {
        Log.d(TAG, TAG + " " + text);
    }

    /** calls the listener's report of that name, the SDK's arguments as the listener takes them */
    private static void forward(String name, Object[] args) {
        for (int i = 0; i < args.length; i++)
            if (args[i] instanceof ApiError)
                args[i] = ((ApiError) args[i]).getIntVal();
            else if (args[i] instanceof Info)
                args[i] = ((Info) args[i]).getIntVal();
        if (name.equals("initResult"))
            initialized = (Integer) args[1] == ApiError.OK.getIntVal();
        switch (name) {
            case "statusInfo": // lat, lon, speed m/s, distance m; standing, there is no time to go (0)
                double speed = (Double) args[2], meters = (Double) args[3];
                // Example: speed 10.0 m/s and distance 500.0 m become lat, lon, 500.0 and 50.0
                // seconds to go; with speed 0 or below the last value is 0.0, so there is no
                // division by zero.
                args = new Object[]{args[0], args[1], meters, speed > 0 ? meters / speed : 0d};
                break;
            case "destinationReached":
                name = "destinationReached2";
                args = new Object[]{args[0], 0L};
                break;
            case "getDeviceIDResult":
                name = "getDeviceIdResult";
                break;
            case "getGeocodedAddressResult": // id, result, lat, lon, street, housenumber, zip, city, state, country
                // The listener gets id, result, lat, lon, then country, city, state, zip, street,
                // housenumber.
                args = new Object[]{args[0], args[1], args[2], args[3], args[9], args[7], args[8], args[6], args[4], args[5]};
                break;
            case "getExpiryDateResult":
                args[1] = args[1] == null ? 0L : ((Date) args[1]).getTime();
                break;
        }
        // Read once, so a setListener call from another thread between the null check and the
        // invoke cannot change the target.
        DeliveryNaviListener to = listener;
        if (to == null)
            return;
        // Methods are matched only by name and parameter count. The first invoke that succeeds
        // ends the search, while a failure, including an exception thrown by the listener, is
        // logged and the next candidate is tried; with no match at all the report is dropped
        // silently.
        for (Method m : DeliveryNaviListener.class.getMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                try {
                    m.invoke(to, args);
                    return;
                } catch (ReflectiveOperationException | IllegalArgumentException e) {
                    Log.e(TAG, TAG + " cannot hand on " + name + ": " + e);
                }
    }
}
