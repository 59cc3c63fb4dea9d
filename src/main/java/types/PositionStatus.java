package types;

/**
 * The status of a tour or of one of its positions, as the dispatch server and the vehicle send it;
 * the wire text is the constant's name. The ordinals are stored, so the order stays as it is.
 */
public enum PositionStatus {
    TOUR_AT_SERVER,
    TOUR_AT_VEHICLE,
    TOUR_CHANGE_AT_SERVER,
    TOUR_STARTED,
    TOUR_FINISHED,
    TOUR_CANCELED,
    TOUR_CANCEL_AT_SERVER,
    TOUR_CANCEL_AT_VEHICLE,
    POSITION_FUTURE,
    POSITION_STARTED,
    POSITION_ARRIVED,
    POSITION_UNLOADING;

    /**
     * Renaming a constant changes its wire text; unknown or differently cased text throws
     * IllegalArgumentException.
     */
    public static PositionStatus fromValue(String value) {
        return valueOf(value);
    }
}
