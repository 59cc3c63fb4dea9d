/*
 * Stand-in for the Maptrip app behind the MTI SDK's native bridge, which can't be had here:
 * Robolectric shadows of the SDK's native calls. Each call returns a request id and posts its
 * result to the SDK's listeners; the bridge keeps the destination list, navigates to it, and
 * reports the vehicle's position (the device's GPS fix) with the speed and distance that it is told.
 */
package standin;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BiConsumer;

import de.velravik.android.mti.Api;
import de.velravik.android.mti.ApiListener;
import de.velravik.android.mti.Geocoder;
import de.velravik.android.mti.GeocoderListener;
import de.velravik.android.mti.Licence;
import de.velravik.android.mti.LicenceListener;
import de.velravik.android.mti.Navigation;
import de.velravik.android.mti.NavigationListener;
import de.velravik.android.mti.enums.ApiError;
import de.velravik.android.mti.extension.MTIHelper;

/**
 * Robolectric shadows that replace the MTI SDK's native calls with plain Java state: one listener
 * set each for the Api, Navigation and Licence classes, a destination list and a navigating flag,
 * all static and shared by the shadows. Each call increments a shared request counter, returns
 * that id, and posts its result to the matching listeners on the main looper, so a result arrives
 * only once that looper runs. ShadowMTIHelper.initialize clears the destinations and the flag, but
 * the request counter and listener sets persist. drive reports the device's last GPS fix with the
 * speed and distance it is given, and Geocoder listeners are not kept.
 */
public class MaptripBridge {

    private static final CopyOnWriteArraySet<ApiListener> api = new CopyOnWriteArraySet<>();
    private static final CopyOnWriteArraySet<NavigationListener> navigation = new CopyOnWriteArraySet<>();
    private static final CopyOnWriteArraySet<LicenceListener> licence = new CopyOnWriteArraySet<>();
    private static final List<double[]> destinations = new ArrayList<>();
    private static boolean navigating = false;
    private static int requests = 0;

    /** the destinations it was given, each {latitude, longitude} */
    public static List<double[]> destinations() {
        return new ArrayList<>(destinations);
    }

    public static boolean isNavigating() {
        return navigating;
    }

    /** the navigation's status: at the device's GPS position it drives at that speed (m/s) with that distance left (m) */
    public static void drive(double speed, double meters) {
        Location at = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        post(() -> {
            for (NavigationListener l : navigation)
                l.statusInfo(at.getLatitude(), at.getLongitude(), speed, meters);
        });
    }

    private static void post(Runnable report) {
        new Handler(Looper.getMainLooper()).post(report);
    }

    /** a new request id; the listeners get the call's result with it, on the main looper */
    private static <T> int answer(Set<T> listeners, BiConsumer<T, Integer> result) {
        int id = ++requests;
        post(() -> { for (T l : listeners) result.accept(l, id); });
        return id;
    }

    @Implements(MTIHelper.class)
    public static class ShadowMTIHelper {
        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected static void initialize(Context context) {
            destinations.clear();
            navigating = false;
        }

        @Implementation
        protected static void uninitialize() {
        }
    }

    @Implements(Api.class)
    public static class ShadowApi {
        @Implementation
        protected static void addListener(ApiListener listener) {
            api.add(listener);
        }

        @Implementation
        protected static void removeListener(ApiListener listener) {
            api.remove(listener);
        }

        @Implementation
        protected static int init() {
            return answer(api, (l, id) -> l.initResult(id, ApiError.OK));
        }

        @Implementation
        protected static int findServer() {
            return answer(api, (l, id) -> l.findServerResult(id, ApiError.OK));
        }

        @Implementation
        protected static int showServer() {
            return answer(api, (l, id) -> l.showServerResult(id, ApiError.OK));
        }

        @Implementation
        protected static int stopServer() {
            return answer(api, (l, id) -> l.stopServerResult(id, ApiError.OK));
        }

        @Implementation
        protected static int getMapVersion() {
            return answer(api, (l, id) -> l.getMapVersionResult(id, "stand-in map 2026", ApiError.OK));
        }

        @Implementation
        protected static int getMaptripVersion() {
            return answer(api, (l, id) -> l.getMaptripVersionResult(id, "stand-in 1.0", ApiError.OK));
        }

        @Implementation
        protected static int customFunction(String function, String attributes) {
            return answer(api, (l, id) -> l.customFunctionResult(id, function, attributes, ApiError.OK));
        }
    }

    @Implements(Licence.class)
    public static class ShadowLicence {
        @Implementation
        protected static void addListener(LicenceListener listener) {
            licence.add(listener);
        }

        @Implementation
        protected static void removeListener(LicenceListener listener) {
            licence.remove(listener);
        }

        @Implementation
        protected static int getDeviceID() {
            return answer(licence, (l, id) -> l.getDeviceIDResult(id, "MT-STAND-IN", ApiError.OK));
        }
    }

    @Implements(Geocoder.class)
    public static class ShadowGeocoder {
        @Implementation
        protected static void addListener(GeocoderListener listener) {
        }

        @Implementation
        protected static void removeListener(GeocoderListener listener) {
        }
    }

    @Implements(Navigation.class)
    public static class ShadowNavigation {
        @Implementation
        protected static void addListener(NavigationListener listener) {
            navigation.add(listener);
        }

        @Implementation
        protected static void removeListener(NavigationListener listener) {
            navigation.remove(listener);
        }

        @Implementation
        protected static int stopNavigation() {
            ApiError result = navigating ? ApiError.OK : ApiError.NO_DESTINATION;
            navigating = false;
            return answer(navigation, (l, id) -> l.stopNavigationResult(id, result));
        }

        @Implementation
        protected static int removeAllDestinationCoordinates() {
            destinations.clear();
            return answer(navigation, (l, id) -> l.removeAllDestinationCoordinatesResult(id, ApiError.OK));
        }

        @Implementation
        protected static int appendDestinationCoordinate(double latitude, double longitude) {
            destinations.add(new double[]{latitude, longitude});
            int count = destinations.size();
            return answer(navigation, (l, id) -> l.appendDestinationCoordinateResult(id, count, ApiError.OK));
        }

        @Implementation
        protected static int startAlternativeNavigation() {
            navigating = !destinations.isEmpty();
            ApiError result = navigating ? ApiError.OK : ApiError.NO_DESTINATION;
            return answer(navigation, (l, id) -> l.startAlternativeNavigationResult(id, result));
        }

        @Implementation
        protected static int getDestinationCoordinateCount() {
            int count = destinations.size();
            return answer(navigation, (l, id) -> l.getDestinationCoordinateCountResult(id, ApiError.OK, count));
        }

        @Implementation
        protected static int getCurrentDestination() {
            ApiError result = destinations.isEmpty() ? ApiError.NO_DESTINATION : ApiError.OK;
            return answer(navigation, (l, id) -> l.getCurrentDestinationResult(id, result, 0));
        }

        @Implementation
        protected static int getDestinationCoordinate(int index) {
            double[] at = index < destinations.size() ? destinations.get(index) : new double[]{0, 0};
            ApiError result = index < destinations.size() ? ApiError.OK : ApiError.INVALID_INDEX;
            return answer(navigation, (l, id) -> l.getDestinationCoordinateResult(id, result, at[0], at[1]));
        }
    }
}
