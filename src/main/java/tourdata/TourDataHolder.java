package tourdata;

import com.dalvolio.oner.lifa.db.DBShare;
import com.dalvolio.oner.lifa.delivery.shared.DBTour;
import com.dalvolio.oner.lifa.delivery.shared.DBTourposition;

/**
 * The tour that the driver is running and its position, as the shared DB's tour store holds them.
 */
public class TourDataHolder {

    /**
     * Holds no tour itself; every getter reads DBShare.dhelp, which must be set first.
     */
    private static final TourDataHolder instance = new TourDataHolder();

    public static TourDataHolder getInstance() {
        return instance;
    }

    /**
     * Each call reads the DB anew, so two calls may see different tours.
     */
    public DBTour getActiveTour() {
        return DBShare.dhelp.getActiveTour();
    }

    public DBTourposition getActivePosition() {
        return DBShare.dhelp.getActivePosition();
    }

    public DBTourposition getCurrentPosition() {
        return getActivePosition();
    }
}
