package standin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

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
 * Stand-in for the Maptrip app behind the MTI SDK's native bridge, which can't be had here:
 * Robolectric shadows of the SDK's native calls. Each call returns a request id and posts its
 * result to the SDK's listeners; the bridge keeps the destination list, navigates to it, and
 * reports the position, speed and distance that it is told.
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

    /** the navigation's status: it drives at that speed (m/s) with that distance left (m) */
    public static void drive(double speed, double meters) {
        double[] to = destinations.get(0);
        post(() -> {
            for (NavigationListener l : navigation)
                l.statusInfo(to[0], to[1], speed, meters);
        });
    }

    private static void post(Runnable report) {
        new Handler(Looper.getMainLooper()).post(report);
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
            int id = ++requests;
            post(() -> { for (ApiListener l : api) l.initResult(id, ApiError.OK); });
            return id;
        }

        @Implementation
        protected static int findServer() {
            int id = ++requests;
            post(() -> { for (ApiListener l : api) l.findServerResult(id, ApiError.OK); });
            return id;
        }

        @Implementation
        protected static int showServer() {
            int id = ++requests;
            post(() -> { for (ApiListener l : api) l.showServerResult(id, ApiError.OK); });
            return id;
        }

        @Implementation
        protected static int stopServer() {
            int id = ++requests;
            post(() -> { for (ApiListener l : api) l.stopServerResult(id, ApiError.OK); });
            return id;
        }

        @Implementation
        protected static int getMapVersion() {
            int id = ++requests;
            post(() -> { for (ApiListener l : api) l.getMapVersionResult(id, "stand-in map 2026", ApiError.OK); });
            return id;
        }

        @Implementation
        protected static int getMaptripVersion() {
            int id = ++requests;
            post(() -> { for (ApiListener l : api) l.getMaptripVersionResult(id, "stand-in 1.0", ApiError.OK); });
            return id;
        }

        @Implementation
        protected static int customFunction(String function, String attributes) {
            int id = ++requests;
            post(() -> { for (ApiListener l : api) l.customFunctionResult(id, function, attributes, ApiError.OK); });
            return id;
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
            int id = ++requests;
            post(() -> { for (LicenceListener l : licence) l.getDeviceIDResult(id, "MT-STAND-IN", ApiError.OK); });
            return id;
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
            int id = ++requests;
            ApiError result = navigating ? ApiError.OK : ApiError.NO_DESTINATION;
            navigating = false;
            post(() -> { for (NavigationListener l : navigation) l.stopNavigationResult(id, result); });
            return id;
        }

        @Implementation
        protected static int removeAllDestinationCoordinates() {
            int id = ++requests;
            destinations.clear();
            post(() -> { for (NavigationListener l : navigation) l.removeAllDestinationCoordinatesResult(id, ApiError.OK); });
            return id;
        }

        @Implementation
        protected static int appendDestinationCoordinate(double latitude, double longitude) {
            int id = ++requests;
            destinations.add(new double[]{latitude, longitude});
            int count = destinations.size();
            post(() -> { for (NavigationListener l : navigation) l.appendDestinationCoordinateResult(id, count, ApiError.OK); });
            return id;
        }

        @Implementation
        protected static int startAlternativeNavigation() {
            int id = ++requests;
            navigating = !destinations.isEmpty();
            ApiError result = navigating ? ApiError.OK : ApiError.NO_DESTINATION;
            post(() -> { for (NavigationListener l : navigation) l.startAlternativeNavigationResult(id, result); });
            return id;
        }

        @Implementation
        protected static int getDestinationCoordinateCount() {
            int id = ++requests;
            int count = destinations.size();
            post(() -> { for (NavigationListener l : navigation) l.getDestinationCoordinateCountResult(id, ApiError.OK, count); });
            return id;
        }

        @Implementation
        protected static int getCurrentDestination() {
            int id = ++requests;
            ApiError result = destinations.isEmpty() ? ApiError.NO_DESTINATION : ApiError.OK;
            post(() -> { for (NavigationListener l : navigation) l.getCurrentDestinationResult(id, result, 0); });
            return id;
        }

        @Implementation
        protected static int getDestinationCoordinate(int index) {
            int id = ++requests;
            double[] at = index < destinations.size() ? destinations.get(index) : new double[]{0, 0};
            ApiError result = index < destinations.size() ? ApiError.OK : ApiError.INVALID_INDEX;
            post(() -> { for (NavigationListener l : navigation) l.getDestinationCoordinateResult(id, result, at[0], at[1]); });
            return id;
        }
    }
}
