package timing;

/**
 * The time of the last SOS sent to the gate, in ms (0: none yet).
 */
public class TimestampStore {

    /**
     * Held only in memory, so it is 0 again after the process restarts.
     */
    private static long lastTimestamp = 0;

    public static long getLastTimestamp() {
        return lastTimestamp;
    }

    public static void setLastTimestamp(long millis) {
        lastTimestamp = millis;
    }
}
