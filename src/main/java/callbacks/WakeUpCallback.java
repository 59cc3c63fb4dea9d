package callbacks;

/**
 * Wakes the device from slumber and starts its countdown anew.
 */
public interface WakeUpCallback {

    void wakeUp();
}
