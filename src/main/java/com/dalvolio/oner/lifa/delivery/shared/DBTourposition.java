/*
 * Holds one delivery stop of a tour and moves it between Android components as a Parcel: customer
 * address and contacts, remarks, coordinates, time windows, a status and an interruption kept as
 * enum ordinals, and a list of DBTransportItem goods. writeToParcel and the DBTourposition(Parcel)
 * constructor form a pair that must write and read the same fields in the same order. The
 * constructor gives the trailing reads their own try blocks with default values. Dates travel as
 * whole seconds since the epoch, and transport items are written after a count of the items that
 * were written successfully. getPackagingCSV and getTransportCSV flatten the item list into
 * display text.
 */
package com.dalvolio.oner.lifa.delivery.shared;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import types.InterruptionType;
import types.PositionStatus;

public class DBTourposition extends DBSoapType implements Serializable, Parcelable {
	
	private static final long serialVersionUID = -3653569746532691358L;

	
	
	/**
	 * Required by the Parcelable contract; Android calls createFromParcel with a parcel positioned
	 * at the start of a record produced by writeToParcel.
	 */
	public static final Parcelable.Creator<DBTourposition> CREATOR = new Parcelable.Creator<DBTourposition>() {
        public DBTourposition createFromParcel(Parcel in) {
            return new DBTourposition(in);
        }

        public DBTourposition[] newArray(int size) {
            return new DBTourposition[size];
        }
    };

	public String IMEI = "";
	//tournumber and so on as strings not ints
	public String TourNr = ""; 
	public String PositionNr = "";
	public int SerialNr = 0;
	
	public String CustomerNr = "";
	public String Name1 = "";
	public String Name2 = "";
	public String Street = "";
	public String Country = "";
	public String ZIPcode = "";
	public String City = "";
	public String Tel = "";
	public String Email = "";
	public String ContactPerson1 = "";
	public String ContactPerson2 = "";
	public String Remarks1 = "";
	public String Remarks2 = "";
	public String LoadingRemarks = "";
	public float Latitude = 0;
	public float Longitude = 0;
	public int Aviso = 0;
	public String AdditionalInfo = "";
	public String Area = "";
	public float Payload = 0;
	
	/**
	 * Date(0) marks an unset time: writeToParcel sends it as 0, and the parcel constructor only
	 * replaces it when a positive seconds value arrives.
	 */
	public Date DepartureDateTime = new Date(0);
	public Date ArrivalDateTime = new Date(0);	
	public Date ETA = new Date(0);	
	public Date Slot1Start = new Date(0);	
	public Date Slot1End = new Date(0);	
	public Date Slot2Start = new Date(0);	
	public Date Slot2End = new Date(0);
	
	
	/**
	 * Status and interruption are kept as enum ordinals so they go into the parcel as plain ints;
	 * the getters index values() with them, so reordering either enum changes what stored codes
	 * mean.
	 */
	private int iStatusCode = PositionStatus.POSITION_FUTURE.ordinal();
	private int iInterruptionCode = InterruptionType.INTERRUPT_NO_INTERRUPT.ordinal();
	
	public String TransportNumber = "";
	public String ReferenceTransportNumber = "";
	public String CommissionNumber = "";
	public String ShippingTicketNumber = "";
	public String Sign = "";
	
	
	
	/**
	 * Unlike the other strings, RFID starts as null; writeToParcel turns it into an empty string
	 * before writing.
	 */
	public String RFID;
	
	/**
	 * Travels as a single byte, 1 for true and 0 for false.
	 */
	public Boolean isLoadingPosition = false;
	
	/**
	 * Only items that write without throwing reach the parcel, and the parcel constructor replaces
	 * this list with a new one.
	 */
	public ArrayList<DBTransportItem> TransportList = new ArrayList<DBTransportItem>();
	
	public DBTourposition() {
		
	}
	
	/**
	 * Set the Interruption Type of this position
	 * @param pi
	 */
	public void setPosInterruption(InterruptionType pi) {
		// Stores only the ordinal; a null argument throws NullPointerException.
		iInterruptionCode = pi.ordinal();
	}
	
	/**
	 * Get the Interruption Type of this position
	 * @return InterruptionType enum
	 */
	public InterruptionType getInterruption() {
		// Indexes values() with the stored ordinal; a code read from a parcel that lies outside
		// the enum's range makes this throw ArrayIndexOutOfBoundsException.
		return InterruptionType.values()[iInterruptionCode];
	}
	
	/**
	 * Get a list of all packaging, separated by ","
	 */
	public String getPackagingCSV() {
		String sReturn = "";
		
		if(TransportList.isEmpty())
			return "";
		
		StringBuilder StringBuil = new StringBuilder();
		
		// Items with null Packaging add nothing, while an empty Packaging still adds a comma; for
		// "Box", null, "Pallet\nEUR" the builder holds "Box,Pallet\nEUR,", the trailing comma is
		// cut and the newline becomes a space, giving "Box,Pallet EUR".
		for(int iTrIt = 0; iTrIt < TransportList.size(); iTrIt++) {
			StringBuil.append(TransportList.get(iTrIt).Packaging != null ? TransportList.get(iTrIt).Packaging + "," : "");
		}
		
		if(StringBuil.toString().endsWith(","))
			StringBuil = new StringBuilder(StringBuil.substring(0, StringBuil.length() - 1));
		
		StringBuil = new StringBuilder(StringBuil.toString().replace('\n' , ' '));
		// This is a single replace pass, so a run of three spaces shrinks to two rather than one.
		StringBuil = new StringBuilder(StringBuil.toString().replace("  " , " ")); //convert double spaces to spaces
		sReturn = StringBuil.toString().trim(); 
		
		return sReturn;
	}
	
	/**
	 * Builds one line per item separated by newlines rather than commas, and unlike
	 * getPackagingCSV it keeps those newlines in the result.
	 */
	public String getTransportCSV() {
		String sReturn = "";
		
		if(TransportList.isEmpty())
			return "";
		
		StringBuilder StringBuil = new StringBuilder();
		
		// For items (Milk, "2") and (Bread, null) the builder holds "Milk 2\nBread \n"; the last
		// newline is cut and trim removes the trailing space, giving "Milk 2\nBread".
		for(int iTrIt = 0; iTrIt < TransportList.size(); iTrIt++) {
			StringBuil.append(TransportList.get(iTrIt).ArticleName + " ");
			StringBuil.append(TransportList.get(iTrIt).Amount != null ? TransportList.get(iTrIt).Amount : "");
			StringBuil.append("\n");
		}
		
		if(StringBuil.toString().endsWith("\n"))
			StringBuil = new StringBuilder(StringBuil.substring(0, StringBuil.length() - 1));
		
		StringBuil = new StringBuilder(StringBuil.toString().replace("  " , " ")); //convert double spaces to spaces
		sReturn = StringBuil.toString().trim(); 
		
		return sReturn;
	}
	
	
	
	/**
	 * Get the current StatusCode of this position
	 * @return PositionStatus enum
	 */
	public PositionStatus getStatusCode() {
		// Uses the same ordinal lookup as getInterruption, with the same out-of-range behaviour
		// for codes read from a parcel.
		return PositionStatus.values()[iStatusCode];
	}
	
	
	/**
	 * Set the current Status of this position; statuses not starting with "POSITION_" are stored as TOUR_AT_VEHICLE
	 */
	public void setActionCode(PositionStatus ac) {
		// The prefix test runs on the upper-cased toString, so it depends on each constant's
		// string form carrying the POSITION_ prefix; a null argument throws NullPointerException.
		iStatusCode = !ac.toString().toUpperCase().startsWith("POSITION_") ? PositionStatus.TOUR_AT_VEHICLE.ordinal() : ac.ordinal();
	}
	
	@Override
	public int describeContents() {
		// 0 is the value for parcels that contain no file descriptors, and none are written here.
		return 0;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		// Returns without writing anything when there is no parcel to write into.
		if(dest == null) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition write to parcel: dest parcel is null!!WTF!!");
			return;
		}
		
		// Each field sits in its own try block, so a throwing write is logged and the remaining
		// fields are still written; the order here must match the DBTourposition(Parcel)
		// constructor field for field.
		try {
			// Null strings are replaced in the object itself before writing, so writing also
			// changes this instance's null fields to empty strings.
			IMEI = IMEI == null ? "" : IMEI;
			dest.writeString(IMEI);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition IMEI write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		try {
			TourNr = TourNr == null ? "" : TourNr;
			dest.writeString(TourNr);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition TourID write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			PositionNr = PositionNr == null ? "" : PositionNr;
			dest.writeString(PositionNr);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition PositionID write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			dest.writeInt(SerialNr);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition SerialNo write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			CustomerNr = CustomerNr == null ? "" : CustomerNr;
			dest.writeString(CustomerNr);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition CustomerID write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			Name1 = Name1 == null ? "" : Name1;
			dest.writeString(Name1);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition Name1 write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			Name2 = Name2 == null ? "" : Name2;
			dest.writeString(Name2);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition Name2 write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			Street = Street == null ? "" : Street;
			dest.writeString(Street);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition Street write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			Country = Country == null ? "" : Country;
			dest.writeString(Country);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition Country write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			ZIPcode = ZIPcode == null ? "" : ZIPcode;
			dest.writeString(ZIPcode);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition ZIPcode write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			City = City == null ? "" : City;
			dest.writeString(City);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition City write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			Tel = Tel == null ? "" : Tel;
			dest.writeString(Tel);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition write Tel to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			ContactPerson1 = ContactPerson1 == null ? "" : ContactPerson1;
			dest.writeString(ContactPerson1);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition ContactPerson1 write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			ContactPerson2 = ContactPerson2 == null ? "" : ContactPerson2;
			dest.writeString(ContactPerson2);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition ContactPerson2 write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			Remarks1 = Remarks1 == null ? "" : Remarks1;
			dest.writeString(Remarks1);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition Remarks1 write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			Remarks2 = Remarks2 == null ? "" : Remarks2;
			dest.writeString(Remarks2);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition Remarks2 write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			LoadingRemarks = LoadingRemarks == null ? "" : LoadingRemarks;
			dest.writeString(LoadingRemarks);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition LoadingRemarks write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			dest.writeFloat(Latitude);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition Latitude write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			dest.writeFloat(Longitude);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition Longitude write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			Aviso = 0;	//always written as zero
			dest.writeInt(Aviso);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition Aviso write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			AdditionalInfo = AdditionalInfo == null ? "" : AdditionalInfo;
			dest.writeString(AdditionalInfo);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition AdditionalInfo write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			Area = Area == null ? "" : Area;
			dest.writeString(Area);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition Area write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			RFID = RFID == null ? "" : RFID;
			dest.writeString(RFID);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition RFID write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			dest.writeFloat(Payload);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition Payload write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		
		
		
		
		//all these times are written in seconds
		try {
			// Integer division drops milliseconds, so 1,500 ms goes out as 1 and comes back as
			// 1,000 ms; a null Date goes out as 0, which the reader treats as unset and leaves at
			// Date(0).
			dest.writeLong((ETA == null ? 0 : ETA.getTime()/1000));
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition ETA write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			dest.writeLong((Slot1Start == null ? 0 : Slot1Start.getTime()/1000));
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition Slot1Start write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			dest.writeLong((Slot1End == null ? 0 : Slot1End.getTime()/1000));
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition Slot1End write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			dest.writeLong((Slot2Start == null ? 0 : Slot2Start.getTime()/1000));
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition Slot2Start write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			dest.writeLong((Slot2End == null ? 0 : Slot2End.getTime()/1000));
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition Slot2End write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			dest.writeLong((DepartureDateTime == null ? 0 : DepartureDateTime.getTime()/1000));
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition DepartureDateTime write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			dest.writeLong((ArrivalDateTime == null ? 0 : ArrivalDateTime.getTime()/1000));
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition ArrivalDateTime write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			// Written as raw ordinals; the reader restores them without range checks.
			dest.writeInt(iStatusCode);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition StatusCode write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			dest.writeInt(iInterruptionCode);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition Interruption write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		// The reader treats any non-zero byte as true.
		if(this.isLoadingPosition)
			dest.writeByte((byte) 1);
		else
			dest.writeByte((byte) 0);
		
		// These two are written outside any try block, so an exception here propagates to the
		// caller instead of being logged.
		TransportNumber = TransportNumber == null ? "" : TransportNumber;
		dest.writeString(TransportNumber);
		ReferenceTransportNumber = ReferenceTransportNumber == null ? "" : ReferenceTransportNumber;
		dest.writeString(ReferenceTransportNumber);
		
		// Items are first written into a separate pooled parcel so that a failing item can be
		// rolled back; the count has to come before the item data but is only known after every
		// item has been tried.
		Parcel pItems = Parcel.obtain();
		int iWritten = 0;
		for(int iInd = 0; iInd < TransportList.size(); iInd++) {
			// Remembered so that a failed item's partial bytes can be cut off.
			int iStart = pItems.dataPosition();
			try {
				// An item with an empty or null ArticleName throws; its partial data is discarded
				// and it is not counted.
				TransportList.get(iInd).writeToParcel(pItems, 0);
				iWritten++;
			} catch(@SuppressWarnings("unused") Throwable tt) {
				// Truncating the size and rewinding the position to the item's start drops
				// whatever the failed write had already put in, so the next item overwrites that
				// space.
				pItems.setDataSize(iStart);
				pItems.setDataPosition(iStart);
				Log.e("DeliveryDBTourposition", "DeliveryDBTourposition TransportList write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
			}
		}
		
		try {
			// The count written is the number of successful items, not TransportList.size(); for
			// three items where the second has an empty ArticleName, 2 is written followed by the
			// bytes of items one and three, which is what the constructor's loop expects.
			dest.writeInt(iWritten);
			dest.appendFrom(pItems, 0, pItems.dataSize());
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition Interruption write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		// Recycled only after appendFrom has copied its bytes; it must not be used afterwards.
		pItems.recycle();
		
		try {
			// These fields follow the item list; the constructor reads each in its own try block,
			// so a throwing read of one only affects that field.
			CommissionNumber = CommissionNumber == null ? "" : CommissionNumber;
			dest.writeString(CommissionNumber);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition CommissionNumber write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		try {
			ShippingTicketNumber = ShippingTicketNumber == null ? "" : ShippingTicketNumber;
			dest.writeString(ShippingTicketNumber);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition ShippingTicketNumber write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
		
		try {
			Sign = Sign == null ? "" : Sign;
			dest.writeString(Sign);
		} catch(@SuppressWarnings("unused") Throwable tt) {
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition Sign write to parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
		
	}
	
	@SuppressWarnings("deprecation")
	public DBTourposition(Parcel in) {
		try {
			IMEI = in.readString();
			TourNr = in.readString();
			PositionNr = in.readString();
			SerialNr = in.readInt();
			CustomerNr = in.readString();
			Name1 = in.readString();
			Name2 = in.readString();
			Street = in.readString();
			Country = in.readString();
			ZIPcode = in.readString();
			City = in.readString();
			Tel = in.readString();
			ContactPerson1 = in.readString();
			ContactPerson2 = in.readString();
			Remarks1 = in.readString();
			Remarks2 = in.readString();
			LoadingRemarks = in.readString();
			Latitude = in.readFloat();
			Longitude = in.readFloat();
			Aviso = in.readInt();
			AdditionalInfo = in.readString();
			Area = in.readString();
			RFID = in.readString();
			Payload = in.readFloat();
			
			//readDate
			long ldate;
			
			// A seconds value of zero or less keeps the Date(0) default; a positive value is
			// multiplied by 1000 back to milliseconds, so 90 becomes Date(90,000).
			ldate = in.readLong();
			if (ldate > 0)
				ETA = new Date(ldate*1000);
			
			ldate = in.readLong();
			if (ldate > 0)
				Slot1Start = new Date(ldate*1000);
			
			ldate = in.readLong();
			if (ldate > 0)
				Slot1End = new Date(ldate*1000);
			
			ldate = in.readLong();
			if (ldate > 0)
				Slot2Start = new Date(ldate*1000);
			
			ldate = in.readLong();
			if (ldate > 0)
				Slot2End = new Date(ldate*1000);
			
			ldate = in.readLong();
			if (ldate > 0)
				DepartureDateTime = new Date(ldate*1000);
			
			ldate = in.readLong();   
			if (ldate > 0)
				ArrivalDateTime = new Date(ldate*1000);
			
			try {
	            // Falls back to POSITION_FUTURE if this read throws; a value that is read is not
	            // checked against the enum's range.
	            iStatusCode = in.readInt();
			} catch(Throwable tt) {
				iStatusCode = PositionStatus.POSITION_FUTURE.ordinal();
			}
            
            try {
            	iInterruptionCode = in.readInt();
            } catch(@SuppressWarnings("unused") Throwable tt) {
            	Log.e("DBTourposition", " DBTourposition read parcel exception on setting interruption.. pre 30.11.16 data?");
            	iInterruptionCode = InterruptionType.INTERRUPT_NO_INTERRUPT.ordinal();
            }
            
            try {
            	// Any non-zero byte means true, matching the 1 or 0 written by writeToParcel.
            	isLoadingPosition = in.readByte() == 0 ? false : true;
            } catch(@SuppressWarnings("unused") Throwable tt) {
            	isLoadingPosition = false;
            }
            
            try {
            	TransportNumber = in.readString();
            } catch(@SuppressWarnings("unused") Throwable tt) {
            	TransportNumber = "";
            }
            try {
                ReferenceTransportNumber = in.readString();
            } catch(@SuppressWarnings("unused") Throwable tt) {
                ReferenceTransportNumber = "";
            }

            // Stays 0 when the count cannot be read, which leaves TransportList empty.
            int iNumOfTI = 0;
            try {
                iNumOfTI = in.readInt();
            } catch(Throwable tt) {
                Log.w("DBTourposition", " DBTourposition NumberOfTransportItems not found in parcel. Possible old data. TransportItem List stays empty. This is most likely not an error.");
            }
            // Replaces the initialiser's list, so the result holds only what the parcel carried.
            TransportList = new ArrayList<DBTransportItem>();
            for(int iInd = 0; iInd < iNumOfTI; iInd++) {
                // Each DBTransportItem consumes its own fields from the same parcel; one that
                // throws on an empty ArticleName ends the whole read through the outer catch, so
                // the remaining items and the later number fields keep their defaults.
                TransportList.add(new DBTransportItem(in));
            }

            try {
                // Unlike the reads above, a failure here assigns no fallback and leaves the field
                // at its empty-string initial value.
                CommissionNumber = in.readString();
            } catch(Throwable tt) {
                Log.w("DBTourposition", " DBTourposition CommissionNumber not found in parcel. Possible old data. This is most likely not an error.");
            }
            try {
                ShippingTicketNumber = in.readString();
            } catch(Throwable tt) {
                Log.w("DBTourposition", " DBTourposition ShippingTicketNumber not found in parcel. Possible old data. This is most likely not an error.");
            }
            try {
                Sign = in.readString();
            } catch(Throwable tt) {
                Log.w("DBTourposition", " DBTourposition Sign not found in parcel. Possible old data. This is most likely not an error.");
            }
		} catch(Throwable tt) {
			// Catches anything not handled above, logs it and leaves a partly filled object
			// instead of failing the unparcel.
			Log.e("DeliveryDBTourposition", "DeliveryDBTourposition create from parcel exception: " + tt.getMessage() + ": " + tt.getMessage());
		}
	}
	
	
}
