/*
 * A Parcelable and Serializable driver action record: device IMEI, tour, position, vehicle and
 * trailer IDs, action code and description, remarks, coordinates and a timestamp. writeToParcel
 * first replaces every null field on the object with a default ("" for strings, 0 for numbers,
 * Date(0) for the time), then writes all fields in a fixed order that the Parcel constructor reads
 * back. The timestamp travels as whole seconds.
 */
package com.dalvolio.oner.lifa.delivery.shared;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;
import java.util.Date;

/**
 * Diese Klasse ist für die Eins-zu-Eins-Abbildung von "DriverAction" gedacht
 *
 */
	
public class DBDriverAction extends DBSoapType implements Serializable, Parcelable 
{
	private static final long serialVersionUID = -7798390912598259930L;
	public static final Creator<DBDriverAction> CREATOR = new Creator<DBDriverAction>() 
    {
    	
    	public DBDriverAction createFromParcel(Parcel in) 
    	{
    		return new DBDriverAction(in);
    	}

    	public DBDriverAction[] newArray(int size) 
    	{
    		return new DBDriverAction[size];
    	}
    };

    /**
     * The numeric fields are boxed types, so they can be null until writeToParcel or the
     * constructors fill them in.
     */
    public String IMEI;
    public String TourID;
    public String PositionID;
    public String VehicleID;
    public String TrailerID;
    public Integer ActionCode;
    public String ActionDescription;
    public String Remarks;
    public Float Latitude;
    public Float Longitude;
    public Date Timestamp;
    
    public DBDriverAction()
    {
    	this.IMEI = ""; 
        this.TourID = ""; 
        this.PositionID = "";
        this.VehicleID = ""; 
        this.TrailerID = ""; 
        this.ActionCode = 0;  
        this.ActionDescription = ""; 
        this.Remarks = ""; 
        this.Latitude = 0f;
        this.Longitude = 0f;
        this.Timestamp = new Date(0L);
    }

    public int describeContents() 
    {
		return 0;
	}
 
	/**
	 * The write order is IMEI, TourID, PositionID, VehicleID, TrailerID, ActionCode,
	 * ActionDescription, Remarks, Latitude, Longitude, Timestamp; DBDriverAction(Parcel) relies on
	 * this order.
	 */
	public void writeToParcel(Parcel out, int flags) 
	{
	    try{
    		if (this.IMEI == null)
    			this.IMEI = "";
    		
	        out.writeString(this.IMEI);
	        
	        if (this.TourID == null)
    			this.TourID = "";
	        
	        out.writeString(this.TourID);

	        if (this.PositionID == null)
	        	this.PositionID = "";
	        
	        out.writeString(this.PositionID);
	        
	        if (this.VehicleID == null)
	        	this.VehicleID = "";
	        
	        out.writeString(this.VehicleID);
	        
	        if (this.TrailerID == null)
	        	this.TrailerID = "";
	        
	        out.writeString(this.TrailerID);
	        
	        // A null ActionCode, Latitude, Longitude or Timestamp is replaced by its default
	        // value before writing, so the parcel always holds every field.
	        if (this.ActionCode == null)
	        	this.ActionCode = 0;
	        
	        out.writeInt(this.ActionCode);

	        if (this.ActionDescription == null)
	        	this.ActionDescription = "";
	        
	        out.writeString(this.ActionDescription);
	        
	        if (this.Remarks == null)
	        	this.Remarks = "";
	        
	        out.writeString(this.Remarks);
	        
	        if (this.Latitude == null)
	        	this.Latitude = 0f;
	        if (this.Longitude == null)
	        	this.Longitude = 0f;
	        if (this.Timestamp == null)
	        	this.Timestamp = new Date(0L);
	        
	        out.writeFloat(this.Latitude);
	        out.writeFloat(this.Longitude);
	        // Sub-second precision is dropped, for example 2999 ms is written as 2.
	        out.writeLong(Timestamp.getTime() / 1000);
	    }
	    catch (Throwable ex) {
	    	// A failure part-way through leaves a shorter parcel, which the Parcel constructor
	    	// would read out of step.
	    	Log.e("DeliveryDBDriverAction", "DeliveryDBDriverAction write to parcel exception: " + ex.getMessage());
	    }
	}
	 
	
	/**
	 * Reads fields in write order; the unboxed reads fill in the Integer and Float fields without
	 * nulls.
	 */
	public DBDriverAction(Parcel in) 
	{
		this.IMEI = in.readString();
		this.TourID = in.readString();
		this.PositionID = in.readString();
		this.VehicleID = in.readString();
		this.TrailerID = in.readString();
		this.ActionCode = in.readInt();
		this.ActionDescription = in.readString();
		this.Remarks = in.readString();
		this.Latitude = in.readFloat();
		this.Longitude = in.readFloat();
		// With 0 or a negative value, Timestamp becomes Date(0), as in DBAction.
		long tstamp = in.readLong();
        if (tstamp > 0)
        	this.Timestamp= new Date(tstamp * 1000);
        else
        	this.Timestamp = new Date(0L);
	}
}
