/*
 * Maps seven vehicle types onto the codes 0 to 6, CAR being 0 and MOTORBIKE 6; getByInt finds the
 * type by linear search over values().
 */
package de.velravik.android.mti.enums;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

//Supported vehicle types
@Keep
@SuppressWarnings("unused")
public enum VehicleType {
    CAR(0x00),
    TRUCK(0x01),
    BUS(0x02),
    TAXI(0x3),
    PEDESTRIAN(0x4),
    BIKE(0x5),
    MOTORBIKE(0x6);
    
    private final int intVal;
    
    VehicleType(int i) {
        this.intVal = i;
    }
    
    @Nullable
    public static VehicleType getByInt(int i) {
        for (VehicleType enumInstance : VehicleType.values()) {
            if (i == enumInstance.getIntVal()) {
                return enumInstance;
            }
        }
        
        // Codes outside 0..6 return null rather than a default such as CAR.
        return null;
    }
    
    public int getIntVal() {
        return intVal;
    }
}
