package com.dalvolio.oner.lifa.delivery.shared;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import types.PositionStatus;

public class DBTour extends DBSoapType implements Serializable, Parcelable {

	private static final long serialVersionUID = -4231775252994336265L;
	public String TourNr = "";
	public String Remarks = "";
	/**
	 * The status is stored as an ordinal and starts at TOUR_AT_SERVER.
	 */
	private int iStatusCode = PositionStatus.TOUR_AT_SERVER.ordinal();
	
	public String DriverNr = "";
	private DBDriver Driver = null;
	
	public String CoDriverNr = "";
	public DBDriver CoDriver;

    public String VehicleNr = "";
    private DBVehicle Trailer = null;
	
	private DBVehicle Vehicle = null;

    public String TrailerNr = "";

    public java.util.Date PlannedStart = new Date(0);

	public java.util.Date PlannedEnd = new Date(0);

	public java.util.Date Created = new Date(0);
	
	public ArrayList<DBTourposition> Positions;
	
	public String OperatorRemarks = "";
	public boolean OpRemarksRead = false;
	
	public String TourDescription;
	
	/**
	 * Positions is never null after construction, which LogSelf relies on when it iterates.
	 */
	public DBTour() {
		Positions = new ArrayList<DBTourposition>();
		Positions.clear();
	}
	

	/**
	 * Writes the tour, its driver, co-driver, vehicle, trailer and every position to the debug
	 * log. Nested objects are listed only when present.
	 */
	public void LogSelf() {
		Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "LISTING TOUR NR=" + this.TourNr);
		Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "status=" + this.getStatusCode());
		Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "TourDescription=" + this.TourDescription);
		Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "OperatorRemarks=" + this.OperatorRemarks);
		Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Remarks=" + this.Remarks);
		Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Created=" + this.Created);
		
		Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "DriverNr=" + this.DriverNr);
		if (this.getDriver() != null) {
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + " Driver.Forename=" + this.getDriver().Forename);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + " Driver.Surname=" + this.getDriver().Surname);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + " Driver.PersonnelNr=" + this.getDriver().PersonnelNr);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + " Driver.CardNr=" + this.getDriver().CardNr);
		}
		
		Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "CoDriverNr=" + this.CoDriverNr);
		if (this.getCoDriver() != null) {
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + " CoDriver.Forename=" + this.getCoDriver().Forename);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + " CoDriver.Surname=" + this.getCoDriver().Surname);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + " CoDriver.PersonnelNr=" + this.getCoDriver().PersonnelNr);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + " CoDriver.CardNr=" + this.getCoDriver().CardNr);
		}
		
		Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "VehicleNr=" + this.VehicleNr);
		if (this.getVehicle() != null) {
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Veh.IMEI=" + this.getVehicle().IMEI);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Veh.DriverNr1=" + this.getVehicle().DriverNr1);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Veh.DriverNr2=" + this.getVehicle().DriverNr2);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Veh.LicencePlate=" + this.getVehicle().LicencePlate);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Veh.TypeDescription=" + this.getVehicle().TypeDescription);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Veh.EmptyWeight=" + this.getVehicle().EmptyWeight);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Veh.TrailerNr=" + this.getVehicle().TrailerNr);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Veh.Height=" + this.getVehicle().Height);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Veh.Width=" + this.getVehicle().Width);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Veh.Length=" + this.getVehicle().Length);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Veh.TypeNr=" + this.getVehicle().TypeNr);
		}
		
		if (this.getTrailer() != null) {
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Veh.IMEI=" + this.getTrailer().IMEI);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Veh.DriverNr1=" + this.getTrailer().DriverNr1);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Veh.DriverNr2=" + this.getTrailer().DriverNr2);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Veh.LicencePlate=" + this.getTrailer().LicencePlate);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Veh.TypeDescription=" + this.getTrailer().TypeDescription);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Veh.EmptyWeight=" + this.getTrailer().EmptyWeight);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Veh.TrailerNr=" + this.getTrailer().TrailerNr);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Veh.Height=" + this.getTrailer().Height);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Veh.Width=" + this.getTrailer().Width);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Veh.Length=" + this.getTrailer().Length);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Veh.TypeNr=" + this.getTrailer().TypeNr);
		}
		
		for (int i = 0; i < this.Positions.size(); i++) {
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Pos " + i + " LISTING");
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "serial=" + this.Positions.get(i).SerialNr);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "status=" + this.Positions.get(i).getStatusCode());
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "AdditionalInfo=" + this.Positions.get(i).AdditionalInfo);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Area=" + this.Positions.get(i).Area);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Aviso=" + this.Positions.get(i).Aviso);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "ArrivalDateTime=" + this.Positions.get(i).ArrivalDateTime);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "City=" + this.Positions.get(i).City);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "ContactPerson1=" + this.Positions.get(i).ContactPerson1);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "ContactPerson2=" + this.Positions.get(i).ContactPerson2);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Country=" + this.Positions.get(i).Country);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "ETA=" + this.Positions.get(i).CustomerNr);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "DepartureDateTime" + this.Positions.get(i).ETA);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "IMEI=" + this.Positions.get(i).IMEI);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Latitude=" + this.Positions.get(i).Latitude);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Longitude=" + this.Positions.get(i).Longitude);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "LoadingRemarks=" + this.Positions.get(i).LoadingRemarks);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Name1=" + this.Positions.get(i).Name1);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Name2=" + this.Positions.get(i).Name2);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "PositionNr=" + this.Positions.get(i).PositionNr);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Payload=" + this.Positions.get(i).Payload);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Remarks1=" + this.Positions.get(i).Remarks1);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Remarks2=" + this.Positions.get(i).Remarks2);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "RFID=" + this.Positions.get(i).RFID);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Street=" + this.Positions.get(i).Street);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Slot1Start=" + this.Positions.get(i).Slot1Start);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Slot1End=" + this.Positions.get(i).Slot1End);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Slot2Start=" + this.Positions.get(i).Slot2Start);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Slot2End=" + this.Positions.get(i).Slot2End);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "Tel=" + this.Positions.get(i).Tel);
			Log.d(this.getClass().getSimpleName(), this.getClass().getSimpleName() + "ZIPcode=" + this.Positions.get(i).ZIPcode);
		}
	}
	

	public DBDriver getCoDriver() {
		return CoDriver;
	}

	public DBDriver getDriver() {
		return Driver;
	}

	/**
	 * iStatusCode must be a valid ordinal of PositionStatus, otherwise the array lookup throws.
	 */
	public PositionStatus getStatusCode() {
		return PositionStatus.values()[this.iStatusCode];
	}

	public DBVehicle getTrailer() {
		return Trailer;
	}

	public DBVehicle getVehicle() {
		return Vehicle;
	}

	/**
	 * The co-driver follows the same rules as setDriver: CardNr fills CoDriverNr only when it is
	 * empty, and null clears both.
	 */
	public void setCoDriver(DBDriver value) {
		if (value != null) {
			CoDriver = value;
			if (value.CardNr != null) {
				if (!value.CardNr.isEmpty() && (CoDriverNr == null || CoDriverNr.isEmpty())) 
					CoDriverNr = value.CardNr;
			}
		} else {
			CoDriver = null;
			CoDriverNr = "";
		}
	}

	/**
	 * A driver's CardNr becomes DriverNr only when DriverNr is still null or empty, so an existing
	 * number wins. Passing null clears both the driver and the number.
	 */
	public void setDriver(DBDriver pDriver) {

		if (pDriver != null) {
			Driver = pDriver;
			if (pDriver.CardNr != null) {
				if (!pDriver.CardNr.isEmpty() && (DriverNr == null || DriverNr.isEmpty())) 
					DriverNr = pDriver.CardNr;
			}
		} else {
			Driver = null;
			DriverNr = "";
		}
	}

	/**
	 * Only statuses whose name starts with "TOUR_" are kept. Any other value, such as a position
	 * status, is stored as TOUR_AT_VEHICLE. A null value throws.
	 */
	public void setStatusCode(PositionStatus value) {
		if (!value.toString().toUpperCase().startsWith("TOUR_")) {
			value = PositionStatus.TOUR_AT_VEHICLE;
		}
		// The status is held as an enum ordinal, so reordering PositionStatus changes what stored
		// and parcelled codes mean.
		iStatusCode = value.ordinal();
	}

	/**
	 * TrailerNr is taken from the trailer's VehicleNr only when that is non-empty and TrailerNr is
	 * empty. Otherwise the trailer's own TrailerNr is used when it is non-null. Null clears both.
	 */
	public void setTrailer(DBVehicle pTrailer) {
		if (pTrailer != null) {

			if ((pTrailer.VehicleNr != null	&& !pTrailer.VehicleNr.isEmpty()) 
					&& (this.TrailerNr == null || this.TrailerNr.isEmpty())) {
				this.TrailerNr = pTrailer.VehicleNr;
				this.Trailer = pTrailer;
			} else {
				if (pTrailer.TrailerNr != null) {
					this.TrailerNr = pTrailer.TrailerNr;
				}
				this.Trailer = pTrailer;
			}
		} else {
			this.TrailerNr = "";
			this.Trailer = null;
		}
	}

	/**
	 * VehicleNr is copied from the vehicle only when it is empty, so an existing number is kept.
	 * Null clears both.
	 */
	public void setVehicle(DBVehicle pVehicle) {

		if (pVehicle != null) {
			Vehicle = pVehicle;
			if (VehicleNr == null || VehicleNr.isEmpty()) {
				VehicleNr = pVehicle.VehicleNr;
			}
		} else {
			VehicleNr = "";
			Vehicle = null;
		}
	}

	/**
	 * The write order must match the read order in DBTour(Parcel) exactly: TourNr,
	 * TourDescription, Remarks, status, driver, co-driver, vehicle, trailer, three dates,
	 * positions, OperatorRemarks, OpRemarksRead. Adding or moving a field means changing both
	 * methods the same way.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		try {
			if (this.TourNr == null) 
				this.TourNr = "";
			dest.writeString(this.TourNr);
		} catch (java.lang.Throwable ouch) {
			Log.e("DeliveryDBTour", "DeliveryDBTour write to parcel exception on TourNr: " + ouch.getMessage());
		}
		
		try {
			if (this.TourDescription == null) 
				this.TourDescription = "";
			dest.writeString(this.TourDescription);
		} catch (java.lang.Throwable ouch) {
			Log.e("DeliveryDBTour", "DeliveryDBTour write to parcel exception on TourDescription: " + ouch.getMessage());
		}
		
		try {
			if (this.Remarks == null) 
				this.Remarks = "";
			dest.writeString(this.Remarks);
		} catch (java.lang.Throwable ouch) {
			Log.e("DeliveryDBTour", "DeliveryDBTour write to parcel exception on Remarks: " + ouch.getMessage());
		}
		
		try {
			dest.writeInt(iStatusCode);
		} catch (java.lang.Throwable ouch) {
			Log.e("DeliveryDBTour", "DeliveryDBTour write to parcel exception on StatusCode: " + ouch.getMessage());
		}
		
		// A number is parcelled as non-empty only when its object is present. The reader reads a
		// nested object only after a non-empty number, so a number without its object is blanked
		// here.
		try {
			if (DriverNr == null || Driver == null) 
				DriverNr = "";
			
			dest.writeString(DriverNr);
		} catch (java.lang.Throwable ouch) {
			Log.e("DeliveryDBTour", "DeliveryDBTour write to parcel exception on DriverNr: " + ouch.getMessage());
		}
		
		// The driver's own fields come straight after DriverNr and only when it is non-empty,
		// which is the same condition the reader checks.
		try {
			if (!DriverNr.isEmpty()) 
				this.Driver.writeToParcel(dest, 0);
		} catch (java.lang.Throwable ouch) {
			Log.e("DeliveryDBTour", "DeliveryDBTour write to parcel exception on Driver.writeToParcel: " + ouch.getMessage());
		}
		
		try {
			if (CoDriverNr == null || CoDriver == null) 
				CoDriverNr = "";
			
			dest.writeString(CoDriverNr);
			// The co-driver follows the same rule as the driver: its object is written only after
			// a non-empty CoDriverNr.
			if (!CoDriverNr.isEmpty()) 
				this.CoDriver.writeToParcel(dest, 0);
		} catch (java.lang.Throwable ouch) {
			Log.e("DeliveryDBTour", "DeliveryDBTour write to parcel exception on CoDriverNr: " + ouch.getMessage());
		}
		
		try {
			if (VehicleNr == null || Vehicle == null) 
				VehicleNr = "";
			
			dest.writeString(VehicleNr);
		} catch (java.lang.Throwable ouch) {
			Log.e("DeliveryDBTour", "DeliveryDBTour write to parcel exception on VehicleNr: " + ouch.getMessage());
		}
		
		try {
			if (!VehicleNr.isEmpty()) 
				this.Vehicle.writeToParcel(dest, 0);
		} catch (java.lang.Throwable ouch) {
			Log.e("DeliveryDBTour", "DeliveryDBTour write to parcel exception on Vehicle.writeToParcel: " + ouch.getMessage());
		}
		
		try {
			// The trailer also follows this rule. TrailerNr is blanked when there is no Trailer
			// object, so the reader never expects trailer fields that were not written.
			if (Trailer == null || TrailerNr == null) 
				TrailerNr = "";
			
			dest.writeString(TrailerNr);
		} catch (java.lang.Throwable ouch) {
			Log.e("DeliveryDBTour", "DeliveryDBTour write to parcel exception on TrailerNr: " + ouch.getMessage());
		}
		
		try {
			if (!TrailerNr.isEmpty()) 
				this.Trailer.writeToParcel(dest, 0);
		} catch (java.lang.Throwable ouch) {
			Log.e("DeliveryDBTour", "DeliveryDBTour write to parcel exception on Trailer.writeToParcel: " + ouch.getMessage());
		}
		
		// Dates are stored as whole seconds, so milliseconds are lost. For example, 1,500,000,123
		// ms is written as 1,500,000 and read back as 1,500,000,000 ms. A null date is
		// written as 0.
		try {
			dest.writeLong(PlannedStart == null ? 0 : PlannedStart.getTime() / 1000);
			dest.writeLong(PlannedEnd == null ? 0 : PlannedEnd.getTime() / 1000);
			dest.writeLong(Created == null ? 0 : Created.getTime() / 1000);
		} catch (java.lang.Throwable ouch) {
			Log.e("DeliveryDBTour", "DeliveryDBTour write to parcel exception on PlannedStart|PlannedEnd|Created: " + ouch.getMessage());
		}
		
		try {
			dest.writeTypedList(Positions);
		} catch (java.lang.Throwable ouch) {
			Log.e("DeliveryDBTour", "DeliveryDBTour write to parcel exception on dest.writeTypedList(Positions): " + ouch.getMessage());
		}
		
		try {
			if (OperatorRemarks == null) 
				OperatorRemarks = "";
			
			dest.writeString(OperatorRemarks);
		} catch (java.lang.Throwable ouch) {
			Log.e("DeliveryDBTour", "DeliveryDBTour write to parcel exception on OperatorRemarks " + ouch.getMessage());
		}
		
		try {
			// The boolean is written as 1 or 0. The reader treats any value above 0 as true.
			dest.writeInt(OpRemarksRead ? 1 : 0);
		} catch (java.lang.Throwable ouch) {
			Log.e("DeliveryDBTour", "DeliveryDBTour write to parcel exception on OpRemarksRead (as int): " + ouch.getMessage());
		}
	}

	/**
	 * Android uses this creator to rebuild a DBTour from a parcel, so every parcelled tour goes
	 * through DBTour(Parcel) below.
	 */
	public static final Parcelable.Creator<DBTour> CREATOR
	= new Parcelable.Creator<DBTour>() {
		public DBTour createFromParcel(Parcel in) {
			return new DBTour(in);
		}

		public DBTour[] newArray(int size) {
			return new DBTour[size];
		}
	};

	public DBTour(Parcel pIn) {
		OpRemarksRead = false;
		Positions = new ArrayList<DBTourposition>();


		try {
			TourNr = pIn.readString();
			TourDescription = pIn.readString();
			Remarks = pIn.readString();
			
			// If the status int cannot be read, the tour falls back to TOUR_AT_SERVER.
			try {
				this.iStatusCode = pIn.readInt();
			} catch (java.lang.Throwable ouch) {
				this.iStatusCode = PositionStatus.TOUR_AT_SERVER.ordinal();
			}
			
			// DriverNr is already non-empty when setDriver runs, so the card number in the
			// parcelled driver does not replace it.
			DriverNr = pIn.readString();
			if (DriverNr != null) {
				if (!DriverNr.isEmpty()) {
					try {
						this.setDriver(new DBDriver(pIn));
					} catch (java.lang.Throwable ouch) {
						Log.e("DeliveryDBTour", "DeliveryDBTour Exception getting Driver from parcel: " + ouch.getMessage());
					}
				}
			}
			
			CoDriverNr = pIn.readString();
			if (CoDriverNr != null) {
				if (!CoDriverNr.isEmpty()) {
					try {
						this.setCoDriver(new DBDriver(pIn));
					} catch (java.lang.Throwable ouch) {
						Log.e("DeliveryDBTour", "DeliveryDBTour Exception getting CoDriver from parcel: " + ouch.getMessage());
					}
				}
			}
			
			VehicleNr = pIn.readString();
			if (VehicleNr != null) {
				if (!VehicleNr.isEmpty()) {
					try {
						this.setVehicle(new DBVehicle(pIn));
					} catch (java.lang.Throwable ouch) {
						Log.e("DeliveryDBTour", "DeliveryDBTour Exception getting Vehicle from parcel: " + ouch.getMessage());
					}
				}
			}
			
			// setTrailer keeps the parcelled TrailerNr only if the trailer object has an empty
			// VehicleNr and a null TrailerNr. Otherwise it takes its number from the trailer
			// object.
			TrailerNr = pIn.readString();
			if (TrailerNr != null) {
				if (!TrailerNr.isEmpty()) {
					try {
						this.setTrailer(new DBVehicle(pIn));
					} catch (java.lang.Throwable ouch) {
						Log.e("DeliveryDBTour", "DeliveryDBTour Exception getting Trailer from parcel: " + ouch.getMessage());
					}
				}
			}

			// A value of 0 or less leaves the field at its default Date(0), so a null or epoch
			// date written above reads back as Date(0).
			long pStart = pIn.readLong();
			if (pStart > 0)
				PlannedStart = new Date(pStart * 1000);
			
			long pEnd = pIn.readLong();
			if (pEnd > 0)
				PlannedEnd = new Date(pEnd * 1000);

			long pEnt = pIn.readLong();
			if (pEnt > 0)
				Created = new Date(pEnt * 1000);
			
			
			// The list is cleared before reading, so positions are replaced and never appended.
			try {
				if (Positions == null) {
					Positions = new ArrayList<DBTourposition>();
				} else {
					Positions.clear();
				}
				pIn.readTypedList(this.Positions, DBTourposition.CREATOR);
			} catch (java.lang.Throwable ouch) {
				Log.e("DeliveryDBTour", "DeliveryDBTour Exception getting Tourposition array from parcel: " + ouch.getMessage());
			}

			OperatorRemarks = pIn.readString();
			OpRemarksRead =  pIn.readInt() > 0 ? true : false;
			
		} catch (java.lang.Throwable ouch) {
			Log.e("DeliveryDBTour", "DeliveryDBTour Exception in new DBTour(Parcel pIn): " + ouch.getMessage() + ": " + ouch.getMessage());
		}
	} /*public DBTour(Parcel pIn) ENDE*/

	/**
	 * The parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	
}
