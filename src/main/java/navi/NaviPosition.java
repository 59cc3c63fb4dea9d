package navi;

import com.dalvolio.oner.lifa.db.DBShare;
import com.dalvolio.oner.lifa.delivery.shared.DBTour;
import com.dalvolio.oner.lifa.delivery.shared.DBTourposition;

/**
 * A destination handed to a navigation app: the tour position, its address and coordinates, the
 * coordinates the app works with, and the ETA and distance that the app reports.
 */
public class NaviPosition {

    /** the tour position that was loaded last as the current destination */
    private static String currentTourNr = null;
    /**
     * Static, so all instances share the current destination; only load() sets it.
     */
    private static int currentSerialNr = -1;

    public String tourNr;
    public int serialNr;
    public String name;
    public double latitude;
    public double longitude;
    public String country, city, town, district, zipCode, postCode, street, houseNr, houseNumber;
    public int mercX, mercY;
    public double naviLatitude;
    public double currentNaviLatitude, currentNaviLongitude;
    /** the coordinates that this app routes the navigation app to */
    public double desiredLatitude, desiredLongitude;
    public boolean desiredOutdated = false;
    public boolean flagged = false;

    private long etaSeconds = 0;

    public NaviPosition(String tourNr, int serialNr, double latitude, double longitude, String country, String city,
                        String zipCode, String street, String houseNr) {
        this.tourNr = tourNr;
        this.serialNr = serialNr;
        this.latitude = latitude;
        this.longitude = longitude;
        this.country = country;
        // town, postCode and houseNumber are kept as the same values as city, zipCode and houseNr.
        this.city = this.town = city;
        this.zipCode = this.postCode = zipCode;
        this.street = street;
        this.houseNr = this.houseNumber = houseNr;
    }

    /** the position of the stored tour, which becomes the current destination; null if none */
    public static NaviPosition load(DBShare.DbBinder db, String tourNr, int serialNr) {
        DBTour tour = db.getTour(tourNr);
        // Without a tour the current destination stays unchanged.
        if (tour == null || tour.Positions == null)
            return null;
        for (DBTourposition p : tour.Positions)
            if (p.SerialNr == serialNr) {
                // The street keeps the whole address line; the house number is passed as "".
                NaviPosition position = new NaviPosition(tourNr, serialNr, p.Latitude, p.Longitude, p.Country, p.City, p.ZIPcode, p.Street, "");
                position.name = p.Name1;
                // The desired coordinates start as the tour's own.
                position.desiredLatitude = p.Latitude;
                position.desiredLongitude = p.Longitude;
                currentTourNr = tourNr;
                currentSerialNr = serialNr;
                // Kept in the DB as well, where loadByName reads the tour number.
                db.putString("delivery_current_tournr", tourNr);
                db.putInt("delivery_current_serialnr", serialNr);
                return position;
            }
        return null;
    }

    public static NaviPosition of(DBShare.DbBinder db, String tourNr, int serialNr) {
        // Like load, this also makes the position the current destination.
        return load(db, tourNr, serialNr);
    }

    /** the active tour's position of that name (its Name1), as a navigation app names its station */
    public static NaviPosition loadByName(DBShare.DbBinder db, String name, String tag) {
        // name must be non-null; with two positions of the same Name1 the first one wins.
        DBTour tour = db.getTour(db.getString("delivery_current_tournr", ""));
        if (tour == null || tour.Positions == null)
            return null;
        for (DBTourposition p : tour.Positions)
            if (name.equals(p.Name1))
                return load(db, tour.TourNr, p.SerialNr);
        return null;
    }

    public boolean hasGeoCoordinates() {
        // A point at exactly 0/0 counts as having no coordinates.
        return latitude != 0 || longitude != 0;
    }

    public boolean hasMercator() {
        return mercX != 0 || mercY != 0;
    }

    public boolean hasCoordinates() {
        return hasGeoCoordinates() || hasMercator();
    }

    /** the ETA in epoch seconds, 0 without one */
    public long getEta() {
        return etaSeconds;
    }

    /** whether another tour position has become the current destination since */
    public boolean isStale() {
        // A null tourNr is always stale.
        return tourNr == null || !tourNr.equals(currentTourNr) || serialNr != currentSerialNr;
    }

    /** without a time to go (0 or less) the last ETA stands: 0 until there is one, which the ETA path skips */
    public void updateEta(long secondsToGo, long meters) {
        if (secondsToGo > 0)
            etaSeconds = System.currentTimeMillis() / 1000 + secondsToGo;
    }

    public void setRemaining(int secondsToGo, int meters) {
        // The ints are widened and handled as in updateEta.
        updateEta(secondsToGo, meters);
    }

    public void setDesiredCoordinates(DBShare.DbBinder db, double latitude, double longitude) {
        desiredLatitude = latitude;
        desiredLongitude = longitude;
        // New desired coordinates are current again.
        desiredOutdated = false;
    }

    /** the app could not route to it: kept in failed_navi_*, which the tour sync clears */
    public void markFailed(DBShare.DbBinder db, Float latitude, Float longitude) {
        flagged = true;
        db.putString("failed_navi_tournr", tourNr);
        db.putInt("failed_navi_serialnr", serialNr);
        // A null coordinate is stored as 0.
        db.putFloat("failed_navi_lat", latitude == null ? 0 : latitude);
        db.putFloat("failed_navi_lon", longitude == null ? 0 : longitude);
    }

    /** the coordinates to route to; null clears them, so the address is used */
    public void saveCoordinates(DBShare.DbBinder db, Double latitude, Double longitude) {
        // null becomes 0, which hasGeoCoordinates reads as no coordinates.
        this.latitude = latitude == null ? 0 : latitude;
        this.longitude = longitude == null ? 0 : longitude;
    }

    /** the coordinates that the app's route ends at */
    public void saveRouteCoordinates(DBShare.DbBinder db, double latitude, double longitude) {
        currentNaviLatitude = latitude;
        currentNaviLongitude = longitude;
    }

    public void updateCoordinates(DBShare.DbBinder db, double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void onDestinationsRemoved() {
        // Zero marks that no route end is known.
        currentNaviLatitude = 0;
        currentNaviLongitude = 0;
    }
}
