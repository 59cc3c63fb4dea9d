package tourdata;

import com.dalvolio.oner.lifa.delivery.shared.DBTourposition;

/**
 * What the main screen shows of the delivery: whether it is visible, so the navigation services
 * broadcast their reports to it, and the tour position it works on.
 */
public class DeliveryState {

    /**
     * Static, so one pair of flags for the whole process.
     */
    public static boolean uiVisible = false;
    public static boolean naviBroadcastEnabled = false;

    public static DBTourposition getSelectedPosition() {
        // Read from the DB on every call, never kept here.
        return TourDataHolder.getInstance().getActivePosition();
    }
}
