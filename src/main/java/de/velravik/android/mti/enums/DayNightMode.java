/*
 * Maps the three day/night display modes to the integer codes 0, 1 and 2 and back; getByInt finds
 * a mode by linear search over values().
 */
package de.velravik.android.mti.enums;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

@Keep
public enum DayNightMode {
    DAY_MODE(0),
    NIGHT_MODE(1),
    AUTOMATIC_DAY_NIGHT_MODE(2);
    
    private final int intVal;
    
    DayNightMode(int i) {
        this.intVal = i;
    }
    
    @Nullable
    public static DayNightMode getByInt(int i) {
        for (DayNightMode enumInstance : DayNightMode.values()) {
            if (i == enumInstance.getIntVal()) {
                return enumInstance;
            }
        }
        
        // Any code outside 0..2, such as 3 or -1, ends here.
        return null;
    }
    
    public int getIntVal() {
        return intVal;
    }
}
