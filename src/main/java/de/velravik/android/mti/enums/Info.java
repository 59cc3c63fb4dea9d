/*
 * Pairs each info event with an integer code; the constants are not declared in numeric order, and
 * getByInt searches all of values(), so declaration order never affects lookup.
 */
package de.velravik.android.mti.enums;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

@Keep
@SuppressWarnings("unused")
public enum Info {
    NAVIGATION_STARTED(0x3E8),
    FMR_STARTED(0x3EE),
    SERVER_IS_CLOSING(0x3F1),
    MAPTRIP_WAS_MINIMIZED(0x3F6),
    MAPTRIP_WAS_RESTORED(0x3F7),
    MAPTRIP_STARTED(0x3F8),
    BEFORE_ADVICE_STARTS(0x3F9),
    AFTER_ADVICE_FINISHED(0x3FA),
    MUTE_ON(0x3FB),
    MUTE_OFF(0x3FC),
    REACHED_DESTINATION(0x3E9),
    ROUTE_CALCULATED(0x3EA),
    READY_FOR_INPUT(0x3EB),
    ROUTING_STARTED(0x3ED),
    REACHED_INTERSTATION(0x3F2),
    MAPTRIP_ACTIVE(0x3FD),
    MAPTRIP_INACTIVE(0x3FE),
    COPY_FILE(0x3FF),
    DELETE_FILE(0x400),
    MAP_ACTIVE(0x406),
    MAP_INACTIVE(0x407);
    
    private final int intVal;
    
    Info(int i) {
        this.intVal = i;
    }
    
    @Nullable
    public static Info getByInt(int i) {
        for (Info enumInstance : Info.values()) {
            if (i == enumInstance.getIntVal()) {
                return enumInstance;
            }
        }
        
        // Codes in gaps return null: 0x3E9 gives REACHED_DESTINATION, while 0x3EC, between
        // READY_FOR_INPUT (0x3EB) and ROUTING_STARTED (0x3ED), falls through to here.
        return null;
    }
    
    public int getIntVal() {
        return intVal;
    }
}
