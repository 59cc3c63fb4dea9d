/*
 * Holds one named setting as a string plus a type code fixed at construction, and getValue
 * converts that string into the boxed Integer, Long, Float, String or Boolean the type calls for.
 * Instances cross process boundaries through the Parcelable pair writeToParcel and readFromParcel,
 * which must write and read fields in the same order.
 */
package com.dalvolio.oner.lifa.plugin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * represents a key / value pair of arbitrary data that can be changed at runtime.
 */
public class SharedSettingsObject implements Parcelable {

    private int iDataType;

    public String strID;
    public String strValue;
    public String strDisplayName;
    public String strDescription;
    public int iModifier;
    public int iOriginPlugin = -1;
    /**
     * unix timestamp = seconds after 1970
     */
    public long lLastChange_unix = -1;

    /**
     * get the last time this object was changed
     * @return null if the object was never changed
     */
    public Date getLastChange()
    {
        // -1 is the initial marker for never changed; otherwise seconds times 1000 gives the
        // milliseconds Date expects, so 1500 becomes 1500000.
        if(lLastChange_unix == -1)
            return null;
        else
            return new Date(lLastChange_unix * 1000);
    }

    /**
     * Rejects any code outside the five TYPE_ constants, so getValue's switch matches one case for
     * objects built here.
     */
    public SharedSettingsObject(int dataType) {

        // validate parameter
        if(dataType != SharedSettings.TYPE_INT &&
                dataType != SharedSettings.TYPE_LONG &&
                dataType != SharedSettings.TYPE_FLOAT &&
                dataType != SharedSettings.TYPE_STRING &&
                dataType != SharedSettings.TYPE_BOOL)
            throw new IllegalArgumentException("unsupported dataType" + dataType + ". Use only TYPE_ constants form SharedSettings.");

        this.iDataType = dataType;
    }

    public int getTypeInt() {
        return iDataType;
    }

    public Object getValue() {

        // parse data to the value type
        Object oValue = null;
        switch(iDataType){
            case SharedSettings.TYPE_INT:
                try {
                    // A null or non-numeric string throws, and the catch turns it into -1; the
                    // LONG and FLOAT branches use the same -1 fallback in their own type.
                    oValue = Integer.parseInt(strValue);
                } catch (Exception e) {
                    oValue = -1;
                }
                break;
            case SharedSettings.TYPE_LONG:
                try {
                    oValue = Long.parseLong(strValue);
                } catch (Exception e) {
                    oValue = -1L;
                }
                break;
            case SharedSettings.TYPE_FLOAT:
                try {
                    oValue = Float.parseFloat(strValue);
                } catch (Exception e) {
                    oValue = -1F;
                }
                break;
            case SharedSettings.TYPE_STRING:
                oValue = strValue;
                break;
            case SharedSettings.TYPE_BOOL:
                if(strValue == null)
                    oValue = false;
                else
                    oValue = strValue.equals("true");
                break;
        }

        return oValue;
    }

    public SharedSettingsObject(Parcel in) {
        // Skips the type check of the int constructor, so the type code comes straight from the
        // parcel.
        readFromParcel(in);
    }

    public static final Parcelable.Creator<SharedSettingsObject> CREATOR = new Parcelable.Creator<SharedSettingsObject>() {
        @Override
        public SharedSettingsObject createFromParcel(Parcel source) {
            return new SharedSettingsObject(source);
        }

        @Override
        public SharedSettingsObject[] newArray(int size) {
            return new SharedSettingsObject[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    // parcelable implementation
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(strID);
        out.writeString(strValue);
        out.writeString(strDisplayName);
        out.writeString(strDescription);
        // lLastChange_unix is not written, so an object read back keeps its initial -1 and
        // getLastChange returns null.
        out.writeInt(iDataType);
        out.writeInt(iModifier);
        out.writeInt(iOriginPlugin);
    }

    public void readFromParcel(Parcel in) {
        strID = in.readString();
        strValue = in.readString();
        strDisplayName =  in.readString();
        strDescription = in.readString();
        // Read order must mirror writeToParcel exactly; a mismatch shifts every following value.
        iDataType = in.readInt();
        iModifier = in.readInt();
        iOriginPlugin = in.readInt();
    }
}
