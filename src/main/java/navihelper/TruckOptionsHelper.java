package navihelper;

import com.brilabex.sdk.remoteapi.model.Options;
import com.dalvolio.oner.lifa.db.DBShare;
import com.dalvolio.oner.lifa.delivery.shared.DBTour;
import com.dalvolio.oner.lifa.delivery.shared.DBVehicle;

import tourdata.TourDataHolder;

/**
 * The navigation app's truck options from the vehicle of the running tour.
 */
public class TruckOptionsHelper {

    /** the options with the truck's length and weight, or unchanged where no vehicle is known */
    public static Options applyKmpOptions(DBShare.DbBinder db, Options options) {
        DBTour tour = TourDataHolder.getInstance().getActiveTour();
        DBVehicle vehicle = tour == null ? null : tour.getVehicle();
        if (vehicle == null)
            return options;
        // The truck attributes are switched on only when a vehicle is known.
        options.bUseTruckAtt = 1;
        options.nTruckLenght = vehicle.Length;
        // The passed options object itself is changed and returned; the empty weight is rounded to
        // a whole number.
        options.nTruckWeightTotal = Math.round(vehicle.EmptyWeight);
        return options;
    }
}
