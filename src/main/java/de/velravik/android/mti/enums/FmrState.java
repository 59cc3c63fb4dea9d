/*
 * Maps seven states, codes 0 to 6, to integers and back; getByInt finds a state by linear search
 * over values().
 */
package de.velravik.android.mti.enums;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

@Keep
public enum FmrState {
    UNKNOWN(0),
    PAUSED(1),
    ACTIVE_GUIDANCE(2),
    COLLECTING_REMAINING_EVENTS(3),
    APPROACHING(4),
    LEFT_ROUTE(5),
    TERMINATED(6);
    
    private final int intVal;
    
    FmrState(int i) {
        this.intVal = i;
    }
    
    @Nullable
    public static FmrState getByInt(int i) {
        for (FmrState enumInstance : FmrState.values()) {
            if (i == enumInstance.getIntVal()) {
                return enumInstance;
            }
        }
        
        // Reached for codes outside 0..6; UNKNOWN is code 0, so a null result and UNKNOWN are
        // different outcomes.
        return null;
    }
    
    public int getIntVal() {
        return intVal;
    }
}
