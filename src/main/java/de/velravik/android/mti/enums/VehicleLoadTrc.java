/*
 * Maps NONE and the classes B to E onto the codes 0 to 4; getByInt returns the constant with the
 * equal code by linear search.
 */
package de.velravik.android.mti.enums;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

//Water hazard classes of vehicle load
@Keep
public enum VehicleLoadTrc {
    NONE(0),
    B(1),
    C(2),
    D(3),
    E(4);

    private final int intVal;
    
    VehicleLoadTrc(int i) {
        this.intVal = i;
    }
    
    @Nullable
    public static VehicleLoadTrc getByInt(int i) {
        for (VehicleLoadTrc enumInstance : VehicleLoadTrc.values()) {
            if (i == enumInstance.getIntVal()) {
                return enumInstance;
            }
        }
        
        // Codes above 4 or below 0 return null.
        return null;
    }
    
    public int getIntVal() {
        return intVal;
    }
}
