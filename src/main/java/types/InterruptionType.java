package types;

/**
 * Why a position was interrupted; the wire text is the constant's name. The ordinals are stored.
 */
public enum InterruptionType {
    /**
     * Since the ordinals are stored, new constants go after this one.
     */
    INTERRUPT_NO_INTERRUPT;

    public static InterruptionType fromValue(String value) {
        return valueOf(value);
    }
}
