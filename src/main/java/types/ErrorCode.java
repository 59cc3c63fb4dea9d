package types;

/**
 * The dispatch server's answer code; the wire text is the constant's name.
 */
public enum ErrorCode {
    OK,
    CHANGE_ACTION_ID,
    ERR_ILLEGAL_STATUS_CHANGE;

    /**
     * Exact, case-sensitive match; unknown text throws IllegalArgumentException, null throws
     * NullPointerException.
     */
    public static ErrorCode fromValue(String value) {
        return valueOf(value);
    }
}
