/*
 * Pairs two request identifiers with the codes -1 and 0; getByInt scans values() for an exact
 * match, so getByInt(-1) yields NO_REQUEST_ID.
 */
package de.velravik.android.mti.enums;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

@Keep
@SuppressWarnings("unused")
public enum Request {
    NO_REQUEST_ID(-1),
    ID_INIT(0x0);
    
    private final int intVal;
    
    Request(int i) {
        this.intVal = i;
    }
    
    @Nullable
    public static Request getByInt(int i) {
        for (Request enumInstance : Request.values()) {
            if (i == enumInstance.getIntVal()) {
                return enumInstance;
            }
        }
        
        // Any other code, for example 1, returns null.
        return null;
    }
    
    public int getIntVal() {
        return intVal;
    }
}
