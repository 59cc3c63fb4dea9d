/*
 * Holds one goods line of a delivery position, with an article name, an amount and a packaging,
 * and parcels them in that order for DBTourposition's item list.
 */
package com.dalvolio.oner.lifa.delivery.shared;

import android.os.Parcel;
import android.os.ParcelFormatException;
import android.os.Parcelable;

import java.io.Serializable;

public class DBTransportItem extends DBSoapType implements Serializable, Parcelable {

    private static final long serialVersionUID = -1171874944532872516L;

    public String ArticleName;
    public String Amount;
    public String Packaging;

    public static final Parcelable.Creator<DBTransportItem> CREATOR = new Parcelable.Creator<DBTransportItem>() {
        public DBTransportItem createFromParcel(Parcel in) {
            return new DBTransportItem(in);
        }

        public DBTransportItem[] newArray(int size) {
            return new DBTransportItem[size];
        }
    };

    /**
     * ArticleName is required: writing throws when it is null or empty, and DBTourposition catches
     * this to skip the item; null Amount and Packaging are replaced in the object by empty strings
     * before writing.
     */
    public void writeToParcel(Parcel dest, int flags) {
        //mandatory
        if (ArticleName == null || ArticleName.isEmpty())
            throw new NullPointerException("ArticleName must not be null or empty string, cannot write to parcel!");
        dest.writeString(ArticleName);

        //optional
        Amount = Amount == null ? "" : Amount;
        dest.writeString(Amount);
        Packaging = Packaging == null ? "" : Packaging;
        dest.writeString(Packaging);
    }

    public DBTransportItem() {
    }

    /**
     * Reads in the same order as writeToParcel writes and throws ParcelFormatException on an empty
     * name.
     */
    public DBTransportItem(Parcel in) {
        //mandatory
        this.ArticleName = in.readString();
        if (this.ArticleName.isEmpty()) {
            throw new ParcelFormatException("parcel must contain an Article Name and it did not");
        }

        //optional
        this.Amount = in.readString();
        this.Packaging = in.readString();
    }
}
