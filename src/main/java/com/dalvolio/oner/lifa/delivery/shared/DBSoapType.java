/*
 * Serves as the Parcelable base class of the DB types. Its own CREATOR returns an empty instance
 * and its writeToParcel writes nothing; both log a warning, so working subclasses override
 * writeToParcel and provide their own CREATOR.
 */
package com.dalvolio.oner.lifa.delivery.shared;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class DBSoapType implements Parcelable {
	public static final Parcelable.Creator<DBSoapType> CREATOR = new Parcelable.Creator<DBSoapType>() {

		public DBSoapType createFromParcel(Parcel in) {
		    // Reads nothing from the parcel, so any data written for a subclass is left
		    // unconsumed.
		    Log.w("DBSoapType", "DBSoapType createFromParcel was called. This type should only be used as a template for full DB Types..(DBTour etc)");
			return new DBSoapType();
		}

		public DBSoapType[] newArray(int size) {
			return new DBSoapType[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
	    // Writes no data, so a subclass that does not override this method produces an empty
	    // parcel.
	    Log.w("DBSoapType", "DBSoapType writeToParcel was called. This type should only be used as a template for full DB Types..(DBTour etc)");
	}
}
