/*
 * Lists load flags as distinct powers of two from 0x1 to 0x100, so each occupies its own bit;
 * getByInt matches only one single flag value.
 */
package de.velravik.android.mti.enums;

import androidx.annotation.Nullable;

//Flags for the vehicle load type
@SuppressWarnings("unused")
public enum VehicleLoadType {
    AGRICULTURE_LOAD(0x1),
    LIVESTOCK_LOAD(0x2),
    BUILDING_LOAD(0x4),
    SANITARY_WASTE(0x8),
    DEAD_LOAD(0x10),
    COMMODITY_LOAD(0x20),
    GENERAL_HAZARDOUS_LOAD(0x40),
    EXPLOSIVE_LOAD(0x80),
    HARMFUL_TO_WATER(0x100);
    
    private final int intVal;
    
    VehicleLoadType(int i) {
        this.intVal = i;
    }
    
    @Nullable
    public static VehicleLoadType getByInt(int i) {
        for (VehicleLoadType enumInstance : VehicleLoadType.values()) {
            if (i == enumInstance.getIntVal()) {
                return enumInstance;
            }
        }
        
        // A combined value returns null: getByInt(0x3), AGRICULTURE_LOAD together with
        // LIVESTOCK_LOAD, equals no single code.
        return null;
    }
    
    public int getIntVal() {
        return intVal;
    }
}
