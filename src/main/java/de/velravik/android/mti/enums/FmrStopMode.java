/*
 * Pairs three stop modes with the codes 0, 1 and 2; getByInt scans values() for the matching code.
 */
package de.velravik.android.mti.enums;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

@Keep
public enum FmrStopMode {
    ASK_USER(0),
    COLLECT(1),
    DISCARD(2);
    
    private final int intVal;
    
    FmrStopMode(int i) {
        this.intVal = i;
    }
    
    @Nullable
    public static FmrStopMode getByInt(int i) {
        for (FmrStopMode enumInstance : FmrStopMode.values()) {
            if (i == enumInstance.getIntVal()) {
                return enumInstance;
            }
        }
        
        // Null for any other code, for example 3.
        return null;
    }
    
    public int getIntVal() {
        return intVal;
    }
}
