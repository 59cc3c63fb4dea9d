/*
 * Holds one tour stop in public fields. The fields are filled from a received SoapObject and
 * written back out through the KvmSerializable methods. The constructor walks the received
 * properties and loadProperty parses each one by name, so unknown names are ignored and missing
 * ones keep their field defaults. For sending, getPropertyCount, getPropertyInfo and getProperty
 * share one index order, the order of NAMES, and SoapClient.write reads all three by the same
 * index.
 */
package com.dalvolio.oner.lifa.delivery.soap;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

import types.PositionStatus;

/**
 * A stop of a tour as the dispatch server sends it; the SOAP twin of DBTourposition.
 */
public class Tourposition extends AttributeContainer implements KvmSerializable {

	/**
	 * This order must match the values array in getProperty; index 20 is TransportItems.
	 */
	private static final String[] NAMES = {"IMEI", "TourNr", "PositionNr", "SerialNr", "CustomerNr", "Name1", "Name2",
			"Street", "Country", "ZIPcode", "City", "Tel", "Remarks1", "LoadingRemarks", "Latitude", "Longitude", "ETA",
			"TransportNumber", "isLoadingPosition", "StatusCode", "TransportItems"};

	public String IMEI;
	public String TourNr;
	public String PositionNr;
	public int SerialNr;
	public String CustomerNr;
	public String Name1;
	public String Name2;
	public String Street;
	public String Country;
	public String ZIPcode;
	public String City;
	public String Tel;
	public String Remarks1;
	public String LoadingRemarks;
	public float Latitude;
	public float Longitude;
	public Date ETA;
	public String TransportNumber;
	public Boolean isLoadingPosition = false;
	public PositionStatus StatusCode = PositionStatus.POSITION_FUTURE;
	/**
	 * Final, so every TransportItems element received adds to this one list.
	 */
	public final ArrayList<TransportItem> TransportItems = new ArrayList<TransportItem>();

	private transient Object source;

	public Tourposition() {
	}

	/**
	 * Builds a position from a received SOAP object; fields missing from it keep their defaults.
	 */
	public Tourposition(Object soapObject, SoapLoadContext context) {
		// A null node leaves every default in place; for example, StatusCode stays
		// POSITION_FUTURE.
		if (soapObject == null)
			return;
		source = soapObject;
		// A node that is not a SoapObject, such as a primitive, is still kept as the source but
		// sets no fields.
		if (soapObject instanceof SoapObject) {
			SoapObject soap = (SoapObject) soapObject;
			for (int i = 0; i < soap.getPropertyCount(); i++)
				loadProperty(soap.getPropertyInfo(i), context);
		}
	}

	public Object getOriginalXmlSource() {
		return source;
	}

	protected void loadProperty(PropertyInfo propertyInfo, SoapLoadContext context) {
		Object obj = propertyInfo.getValue();
		if (obj == null)
			return;
		if (propertyInfo.name.equals("TransportItems")) {
			// Each TransportItems element arrives as its own property, so one item is appended for
			// each element.
			TransportItems.add((TransportItem) context.createObject(obj, TransportItem.class, false));
			return;
		}
		String text = obj.toString();
		switch (propertyInfo.name) {
			case "IMEI": IMEI = text; break;
			case "TourNr": TourNr = text; break;
			case "PositionNr": PositionNr = text; break;
			// A numeric field that is not a number throws NumberFormatException, and an ETA that
			// does not parse throws IllegalArgumentException; either aborts the whole position.
			case "SerialNr": SerialNr = Integer.parseInt(text); break;
			case "CustomerNr": CustomerNr = text; break;
			case "Name1": Name1 = text; break;
			case "Name2": Name2 = text; break;
			case "Street": Street = text; break;
			case "Country": Country = text; break;
			case "ZIPcode": ZIPcode = text; break;
			case "City": City = text; break;
			case "Tel": Tel = text; break;
			case "Remarks1": Remarks1 = text; break;
			case "LoadingRemarks": LoadingRemarks = text; break;
			case "Latitude": Latitude = Float.parseFloat(text); break;
			case "Longitude": Longitude = Float.parseFloat(text); break;
			case "ETA": ETA = SoapDateFormat.parseDate(text); break;
			case "TransportNumber": TransportNumber = text; break;
			// Any text other than "true", in any letter case, gives false.
			case "isLoadingPosition": isLoadingPosition = Boolean.parseBoolean(text); break;
			case "StatusCode": StatusCode = PositionStatus.fromValue(text); break;
		}
	}

	@Override
	public Object getProperty(int index) {
		// Built anew on each call. SerialNr, Latitude and Longitude are boxed and never null, so
		// they are always sent, even when they are 0.
		Object[] values = {IMEI, TourNr, PositionNr, SerialNr, CustomerNr, Name1, Name2, Street, Country, ZIPcode, City,
				Tel, Remarks1, LoadingRemarks, Latitude, Longitude, ETA == null ? null : SoapDateFormat.getFormat().format(ETA),
				TransportNumber, isLoadingPosition, StatusCode.toString(), TransportItems};
		// Null fields become NullSkip, so write leaves them out instead of sending them as nil.
		return values[index] == null ? SoapPrimitive.NullSkip : values[index];
	}

	@Override
	public int getPropertyCount() {
		return NAMES.length;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
		info.name = NAMES[index];
		info.namespace = "http://vendor.example/deliverysoap/";
		// Only index 20 is described as TransportItem; every other property, numbers included, is
		// described as a string.
		info.type = index == 20 ? TransportItem.class : PropertyInfo.STRING_CLASS;
	}

	@Override
	public void setProperty(int arg0, Object arg1) {
	}
}
