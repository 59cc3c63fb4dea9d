/*
 * Static, stateless mapping. toDB copies a server tour with its positions and transport items into
 * a new DBTour. toFleetAction turns a stored action into a FleetAction for the server, with the
 * device's IMEI.
 */
package mapping;

import com.dalvolio.oner.lifa.delivery.shared.DBAction;
import com.dalvolio.oner.lifa.delivery.shared.DBTour;
import com.dalvolio.oner.lifa.delivery.shared.DBTourposition;
import com.dalvolio.oner.lifa.delivery.shared.DBTransportItem;
import com.dalvolio.oner.lifa.delivery.soap.FleetAction;
import com.dalvolio.oner.lifa.delivery.soap.Tour;
import com.dalvolio.oner.lifa.delivery.soap.Tourposition;
import com.dalvolio.oner.lifa.delivery.soap.TransportItem;

import java.util.ArrayList;
import java.util.Date;

/**
 * Between the dispatch server's types and the device's stored ones.
 */
public class Convert {

    public static DBTour toDB(Tour tour) {
        DBTour db = new DBTour();
        db.TourNr = tour.TourNr;
        db.TourDescription = tour.TourDescription;
        // text turns a null string into "", and date turns a null date into epoch 0 (1970). Stored
        // tours therefore hold no null texts or dates in these fields. TourNr and TourDescription
        // are copied unchanged, nulls included.
        db.Remarks = text(tour.Remarks);
        db.setStatusCode(tour.StatusCode);
        db.VehicleNr = text(tour.VehicleNr);
        db.TrailerNr = text(tour.TrailerNr);
        db.PlannedStart = date(tour.PlannedStart);
        db.PlannedEnd = date(tour.PlannedEnd);
        db.Created = date(tour.PlanningDate);
        db.Positions = new ArrayList<>();
        // tour.Positions and each position's TransportItems are iterated directly, so both must be
        // non-null.
        for (Tourposition p : tour.Positions) {
            DBTourposition dp = new DBTourposition();
            dp.IMEI = text(p.IMEI);
            // The position takes the tour's TourNr, so every position matches its tour even if the
            // server's position says otherwise.
            dp.TourNr = tour.TourNr;
            dp.PositionNr = text(p.PositionNr);
            dp.SerialNr = p.SerialNr;
            dp.CustomerNr = text(p.CustomerNr);
            dp.Name1 = text(p.Name1);
            dp.Name2 = text(p.Name2);
            dp.Street = text(p.Street);
            dp.Country = text(p.Country);
            dp.ZIPcode = text(p.ZIPcode);
            dp.City = text(p.City);
            dp.Tel = text(p.Tel);
            dp.Remarks1 = text(p.Remarks1);
            dp.LoadingRemarks = text(p.LoadingRemarks);
            dp.Latitude = p.Latitude;
            dp.Longitude = p.Longitude;
            dp.ETA = date(p.ETA);
            dp.TransportNumber = text(p.TransportNumber);
            dp.isLoadingPosition = p.isLoadingPosition;
            // The position's StatusCode becomes its action code, while the tour's StatusCode goes
            // to setStatusCode above.
            dp.setActionCode(p.StatusCode);
            for (TransportItem item : p.TransportItems) {
                DBTransportItem di = new DBTransportItem();
                di.ArticleName = item.ArticleName;
                di.Amount = item.Amount;
                di.Packaging = item.Packaging;
                dp.TransportList.add(di);
            }
            db.Positions.add(dp);
        }
        return db;
    }

    public static FleetAction toFleetAction(DBAction action, String imei) {
        FleetAction fa = new FleetAction();
        fa.IMEI = imei;
        fa.TourNr = action.TourNr;
        fa.SerialNo = action.SerialNo;
        // The device's own action number is sent as DeviceActionID, so the server can match the
        // action to this device's record.
        fa.DeviceActionID = action.android_action_no;
        fa.ActionCode = action.getActionCode();
        fa.Interruption = action.getInterruption();
        fa.Remarks = action.Remarks;
        fa.Timestamp = action.Timestamp;
        return fa;
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    private static Date date(Date d) {
        // Epoch 0 stands in for a missing date rather than null.
        return d == null ? new Date(0) : d;
    }
}
