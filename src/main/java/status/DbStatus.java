package status;

import com.dalvolio.oner.lifa.services.GpsService;

/**
 * The time the app goes by: the GPS time once a fix has come (GpsService), else none.
 */
public class DbStatus {

    public static boolean isInitialized() {
        return GpsService.lastFix != null;
    }

    /** now, on the GPS clock */
    public static long getTime() {
        return System.currentTimeMillis() - GpsService.shiftTime;
    }
}
