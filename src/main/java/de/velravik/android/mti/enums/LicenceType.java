/*
 * Pairs three licence types with the codes 0, 2 and 3, with no constant for 1; getByInt scans
 * values() for an exact match.
 */
package de.velravik.android.mti.enums;

import androidx.annotation.Nullable;

//Type for the licence
@SuppressWarnings("unused")
public enum LicenceType {
    APPLICATION(0x00),
    FOLLOW_ME(0x02),
    VIA_POINTS(0x3);
    
    private final int intVal;
    
    LicenceType(int i) {
        this.intVal = i;
    }
    
    @Nullable
    public static LicenceType getByInt(int i) {
        for (LicenceType enumInstance : LicenceType.values()) {
            if (i == enumInstance.getIntVal()) {
                return enumInstance;
            }
        }
        
        // getByInt(1) ends here and returns null.
        return null;
    }
    
    public int getIntVal() {
        return intVal;
    }
}
