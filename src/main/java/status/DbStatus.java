package status;

import com.dalvolio.oner.lifa.services.GpsService;

import java.util.Calendar;

/**
 * The time the app goes by: the GPS time once a fix has come (GpsService); until then the time
 * is unchecked.
 */
public class DbStatus {

    public static boolean isInitialized() {
        return GpsService.lastFix != null;
    }

    public static boolean isTimeUnchecked() {
        return !isInitialized();
    }

    public static boolean isTimeValid() {
        return isInitialized();
    }

    /** now, on the GPS clock */
    public static long getTime() {
        // The GPS clock is the system clock less shiftTime; a shift of 2000 puts it 2 s behind.
        return System.currentTimeMillis() - GpsService.shiftTime;
    }

    public static long getCurrentTimeMillis() {
        return getTime();
    }

    /** whether the time falls on today's date */
    public static boolean isToday(long millis) {
        // Both days are taken in the default time zone; year and day of year must both match,
        // since the day of year repeats every year.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(getTime());
        Calendar other = Calendar.getInstance();
        other.setTimeInMillis(millis);
        return day.get(Calendar.YEAR) == other.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
    }

    /** the time is not (yet) taken from GPS */
    public static boolean isTimeDirty() {
        return isTimeUnchecked();
    }

    public static boolean isTimeServerDirty() {
        return isTimeUnchecked();
    }

    /** now on the GPS clock, 0 while the time is unchecked */
    public static long serverTimeMillis() {
        // 0 stands for no time, so callers check for it before using the value as a date.
        return isTimeUnchecked() ? 0 : getTime();
    }

    public static long getServerTime() {
        return serverTimeMillis();
    }
}
