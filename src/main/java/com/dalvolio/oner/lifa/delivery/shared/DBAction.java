/*
 * Carries one tour action: tour number, serial number, action code, interruption, remarks, Android
 * and server action numbers, and a timestamp. Both enums are stored as ordinals and converted back
 * through values(). writeToParcel and the Parcel constructor must keep the same field order. The
 * timestamp travels as whole seconds, and null strings are written as "".
 */
package com.dalvolio.oner.lifa.delivery.shared;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;
import java.util.Date;

import types.InterruptionType;
import types.PositionStatus;

public class DBAction extends DBSoapType implements Serializable, Parcelable {
    /**
     * Used to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<DBAction> CREATOR = new Parcelable.Creator<DBAction>() 
            {
        public DBAction createFromParcel(Parcel in) 
        {
            return new DBAction(in);
        }

        public DBAction[] newArray(int size) 
        {
            return new DBAction[size];
        }
    };

    private static final long serialVersionUID = -8041162293976867216L;

    public String TourNr;
    public long SerialNo;
    /**
     * Enum ordinals; they map back correctly only while the order of the enum constants stays the
     * same.
     */
    private int iActionCode;
    private int iInterruptionCode;
    public String Remarks;
    
    public long android_action_no;
    public long server_action_no;
    
    public Date Timestamp;

    public DBAction()
    {
    	this.TourNr = "";
        this.SerialNo = -1;
        this.iActionCode = PositionStatus.TOUR_AT_VEHICLE.ordinal();
        this.iInterruptionCode = InterruptionType.INTERRUPT_NO_INTERRUPT.ordinal();
        this.Remarks = "";
        this.android_action_no = -1;
        this.server_action_no = -1;
        
        // Date(0) stands for "no timestamp" and matches what the Parcel constructor produces for
        // 0.
        this.Timestamp = new Date(0L);
    }

    /**
     * An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException here.
     */
    public PositionStatus getActionCode(){
        return PositionStatus.values()[this.iActionCode];
    }
    public InterruptionType getInterruption(){
    	return InterruptionType.values()[this.iInterruptionCode];
    }
    public void setActionCode(PositionStatus value){
        this.iActionCode = value.ordinal();
    }
    public void setInterruption(InterruptionType value){
        this.iInterruptionCode = value.ordinal();
    }

    public int describeContents() {
        return 0;
    } 

    /**
     * Field order here defines the parcel layout read by DBAction(Parcel).
     */
    public void writeToParcel(Parcel out, int flags) {
    	// Replaces a null field on this object itself, not only in the parcel.
    	if (TourNr == null)
    		TourNr = "";
    		
        out.writeString(TourNr);
        out.writeLong(SerialNo);
        out.writeInt(iActionCode);
        out.writeLong(android_action_no);
        out.writeLong(server_action_no);
        // Milliseconds are truncated to seconds, for example 1500 ms is written as 1; a null
        // Timestamp is written as 0.
        out.writeLong( (Timestamp == null)? 0 : Timestamp.getTime() / 1000);
        
        if (Remarks == null)
        	Remarks = "";
        out.writeString(Remarks);
        
        // dont be affected by intermediate object creations from pre 30.11.16 when there was no interruption!
        try {
            // Written last, so the reader can fall back to a default when the value cannot be
            // read.
            out.writeInt(iInterruptionCode);
        }
        catch (Throwable ex) {
            Log.e("DBAction", "DBAction exception writeToParcel new field 'Interruption' (pre 30.11.16 data?):" + ex.getMessage());            
        }
    }

    public DBAction(Parcel in) 
    {
        TourNr = in.readString();
        SerialNo = in.readLong();
        iActionCode = in.readInt();
        android_action_no = in.readLong();
        server_action_no = in.readLong();
        // A value of 0 or below gives Date(0); a positive value is turned back into milliseconds,
        // losing any sub-second part.
        long tstamp = in.readLong();
        if (tstamp > 0)
        	Timestamp = new Date(tstamp * 1000);
        else
        	Timestamp = new Date(0L);
        
        this.Remarks = in.readString();
        
        try {
            // When this read fails, the interruption defaults to no interruption instead of
            // aborting construction.
            iInterruptionCode = in.readInt();
        }
        catch (Throwable ex) {
            iInterruptionCode = InterruptionType.INTERRUPT_NO_INTERRUPT.ordinal();
            Log.e("DBAction", "DBAction exception read parcel new field 'Interruption': " + ex.getMessage());
        }
    }
}
