/*
 * Pairs three message types with the codes 0, 1 and 2; getByInt scans values() for the matching
 * code.
 */
package de.velravik.android.mti.enums;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

@Keep
public enum GpsMsgType {
    NOSAT(0),
    GGARMC(1),
    RMC(2);
    
    private final int intVal;
    
    GpsMsgType(int i) {
        this.intVal = i;
    }
    
    @Nullable
    public static GpsMsgType getByInt(int i) {
        for (GpsMsgType enumInstance : GpsMsgType.values()) {
            if (i == enumInstance.getIntVal()) {
                return enumInstance;
            }
        }
        
        // Null for any other code, for example -1.
        return null;
    }
    
    public int getIntVal() {
        return intVal;
    }
}
