/*
 * A vehicle record with number, plate, driver, size, weight and type fields that Android can pass
 * between components as a Parcelable. It is also marked Serializable. writeToParcel writes twelve
 * fields in a fixed order, and the Parcel constructor reads them back in that same order, so any
 * field added or moved must be changed in both places together. Null strings and a null weight are
 * replaced before writing, and the object's own fields are changed too.
 */
package com.dalvolio.oner.lifa.delivery.shared;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;

public class DBVehicle extends DBSoapType implements Serializable, Parcelable {
	/**
	 * Fixed version id for Java serialization; the Parcel format below does not use it.
	 */
	private static final long serialVersionUID = -4080444575072271988L;

    public String IMEI = "",
            VehicleNr = "",
            TrailerNr = "",
            LicencePlate = "";
    /**
     * Boxed, so unlike the int fields it can be null; writeToParcel turns a null into 0f.
     */
    public Float EmptyWeight = 0f;
    public int Height = 0, Length = 0, Width = 0;
    public String  DriverNr1 = "",
                    DriverNr2 = "";
    public int TypeNr = 0;
    public String TypeDescription = "";

    // Parcelable
	public int describeContents() { return 0; }
    /**
     * Android uses this creator to rebuild instances and typed arrays from a Parcel; both methods
     * delegate to the Parcel constructor or plain array allocation.
     */
    public static final Parcelable.Creator<DBVehicle> CREATOR =
        new Parcelable.Creator<DBVehicle>() {
            public DBVehicle createFromParcel(Parcel in) {
                return new DBVehicle(in);
            }
            public DBVehicle[] newArray(int size) {
                return new DBVehicle[size];
            }
        };

    /**
     * Builds and returns a new DBVehicle from the parcel, the same way CREATOR does; it does not
     * read into this instance.
     */
    public DBVehicle createFromParcel(Parcel in) {
        return new DBVehicle(in);
    }

    /**
     * Each field is written in its own try block, so a failure on one field is logged under its
     * name and the later fields are still written.
     */
    public void writeToParcel(Parcel out, int flags) {
        try {
            // A null string is replaced with "" both in the parcel and in the field itself, so
            // writing changes the object.
            if (this.IMEI == null)
                this.IMEI = "";
            out.writeString(this.IMEI);
        } catch (Throwable ex) {
            Log.e("DeliveryDBVehicle", "DeliveryDBVehicle write to parcel exception on IMEI: " + ex.getMessage());
        }
        try {
            if (this.VehicleNr == null)
                this.VehicleNr = "";
            out.writeString(this.VehicleNr);
        } catch (Throwable ex) {
            Log.e("DeliveryDBVehicle", "DeliveryDBVehicle write to parcel exception on VehicleNr: " + ex.getMessage());
        }
        try {
            if (this.TrailerNr == null)
                this.TrailerNr = "";
            out.writeString(this.TrailerNr);
        } catch (Throwable ex) {
            Log.e("DeliveryDBVehicle", "DeliveryDBVehicle write to parcel exception on TrailerNr: " + ex.getMessage());
        }
        try {
            if (this.LicencePlate == null)
                this.LicencePlate = "";
            out.writeString(this.LicencePlate);
        } catch (Throwable ex) {
            Log.e("DeliveryDBVehicle", "DeliveryDBVehicle write to parcel exception on LicencePlate: " + ex.getMessage());
        }
        try {
            // EmptyWeight is a boxed Float; a null value is turned into 0f before writing, and the
            // field itself is changed too, as with the strings.
            if (this.EmptyWeight == null)
                this.EmptyWeight = 0f;
            out.writeFloat(this.EmptyWeight);
        } catch (Throwable ex) {
            Log.e("DeliveryDBVehicle", "DeliveryDBVehicle write to parcel exception on EmptyWeight: " + ex.getMessage());
        }
        try {
            // Primitive ints cannot be null, so no default is needed here.
            out.writeInt(this.Height);
        } catch (Throwable ex) {
            Log.e("DeliveryDBVehicle", "DeliveryDBVehicle write to parcel exception on Height: " + ex.getMessage());
        }
        try {
            out.writeInt(this.Length);
        } catch (Throwable ex) {
            Log.e("DeliveryDBVehicle", "DeliveryDBVehicle write to parcel exception on Length: " + ex.getMessage());
        }
        try {
            out.writeInt(this.Width);
        } catch (Throwable ex) {
            Log.e("DeliveryDBVehicle", "DeliveryDBVehicle write to parcel exception on Width: " + ex.getMessage());
        }
        try {
            if (this.DriverNr1 == null)
                this.DriverNr1 = "";
            out.writeString(this.DriverNr1);
        } catch (Throwable ex) {
            Log.e("DeliveryDBVehicle", "DeliveryDBVehicle write to parcel exception on DriverNr1: " + ex.getMessage());
        }
        try {
            if (this.DriverNr2 == null)
                this.DriverNr2 = "";
            out.writeString(this.DriverNr2);
        } catch (Throwable ex) {
            Log.e("DeliveryDBVehicle", "DeliveryDBVehicle write to parcel exception on DriverNr2: " + ex.getMessage());
        }
        try {
            out.writeInt(this.TypeNr);
        } catch (Throwable ex) {
            Log.e("DeliveryDBVehicle", "DeliveryDBVehicle write to parcel exception on TypeNr: " + ex.getMessage());
        }
        try {
            // Unlike the other strings, a null TypeDescription becomes the fixed text "Zgm" rather
            // than an empty string.
            if (this.TypeDescription == null)
                this.TypeDescription = "Zgm";
            out.writeString(this.TypeDescription);
        } catch (Throwable ex) {
            Log.e("DeliveryDBVehicle", "DeliveryDBVehicle write to parcel exception on TypeDescription: " + ex.getMessage());
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: four strings, a float, three
     * ints, two strings, an int and a string. Because the writer replaces every null string,
     * parcels it produced give non-null strings here.
     */
    public DBVehicle(Parcel in) {
		this.IMEI = in.readString();
		this.VehicleNr = in.readString();
		this.TrailerNr = in.readString();
		this.LicencePlate = in.readString();
		// The primitive float from the parcel is autoboxed into the Float field.
		this.EmptyWeight = in.readFloat();
		this.Height = in.readInt();
		this.Length = in.readInt();
		this.Width = in.readInt();
        this.DriverNr1 = in.readString();
        this.DriverNr2 = in.readString();
        this.TypeNr = in.readInt();
        this.TypeDescription = in.readString();
	}

	/**
	 * Leaves every field at its initializer default: empty strings, 0f and zeros.
	 */
	public DBVehicle() {
	}
}
