/*
 * Carries the driver's personnel, card and driver numbers plus surname and forename, and moves
 * them through a Parcel. Null fields are written as "", and the read order must stay the same as
 * the write order.
 */
package com.dalvolio.oner.lifa.delivery.shared;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;

public class DBDriver extends DBSoapType implements Serializable, Parcelable 
{
	private static final long serialVersionUID = -1486938030211978067L;
	public static final Creator<DBDriver> CREATOR = new Creator<DBDriver>() 
    {
    	
    	public DBDriver createFromParcel(Parcel in) 
    	{
    		return new DBDriver(in);
    	}

    	public DBDriver[] newArray(int size) 
    	{
    		return new DBDriver[size];
    	}
    };

    /**
     * The parcel order is PersonnelNr, CardNr, Surname, Forename, DriverNr, which differs from the
     * declaration order.
     */
    public String PersonnelNr;
    public String CardNr;
    public String DriverNr;
    public String Surname;
    public String Forename;
    
    public DBDriver()
    {
    	this.PersonnelNr = "";
        this.CardNr = "";
        this.Surname = "";
        this.Forename = "";
        this.DriverNr = "";
    }

    public int describeContents() 
    {
		return 0;
	}
 
	/**
	 * Nulls are replaced on this object; if any write throws, the exception is logged and the
	 * parcel may hold only the fields written before it.
	 */
	public void writeToParcel(Parcel out, int flags) 
	{
	    try{
    		if (this.PersonnelNr == null)
    			this.PersonnelNr = "";
    		
	        out.writeString(this.PersonnelNr);
	        
	        if (this.CardNr == null)
    			this.CardNr = "";
	        
	        out.writeString(this.CardNr);
	        
	        if (this.Surname == null)
    			this.Surname = "";
	        
	        out.writeString(this.Surname);
	        
	        if (this.Forename == null)
    			this.Forename = "";
	        
	        out.writeString(this.Forename);
	        
	        if (this.DriverNr == null)
	        	this.DriverNr = "";
	        
	        out.writeString(this.DriverNr);

	    }
	    catch (Throwable ex) {
	    	Log.e("DeliveryDBDriver", "DeliveryDBDriver write to parcel exception: " + ex.getMessage());
	    }
	}
	 
	
	/**
	 * Reads in the same order that writeToParcel writes.
	 */
	public DBDriver(Parcel in) 
	{
		this.PersonnelNr = in.readString();
		this.CardNr = in.readString();
		this.Surname = in.readString();
		this.Forename = in.readString();
		this.DriverNr = in.readString();
	}

}
