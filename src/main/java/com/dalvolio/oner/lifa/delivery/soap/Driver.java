/*
 * Maps a driver record of five text values to and from ksoap2 SOAP objects. For sending,
 * getPropertyCount, getPropertyInfo and getProperty describe the same five slots by index 0 to 4.
 * Each slot has an element name, a namespace and a value. For receiving, the two-argument
 * constructor walks the properties of a parsed node and copies each one whose name matches a
 * field. The raw node is kept and can be read back through getOriginalXmlSource.
 */
package com.dalvolio.oner.lifa.delivery.soap;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class Driver extends AttributeContainer implements KvmSerializable {
	public String PersonnelNr;
	public String DriverNr;
	public String CardNr;
	public String Surname;
	public String Forename;

	/**
	 * The node last passed to loadFromSoap, kept as received. It is transient, so Java
	 * serialization leaves it out, and it is null for an instance built with the no-argument
	 * constructor.
	 */
	private transient Object __source;

	public Object getOriginalXmlSource() {
		return __source;
	}

	public Driver() {
	}

	/**
	 * Returns the value for slot index, in the same order as getPropertyInfo. A null field yields
	 * SoapPrimitive.NullSkip, the ksoap2 marker for a property left out of the output. An index
	 * outside 0 to 4 yields null.
	 */
	@Override
	public Object getProperty(int index) {
		Object property = null;
		switch (index) {
		case 0:
			if (null != PersonnelNr) {
				property = PersonnelNr;
			} else {
				property = SoapPrimitive.NullSkip;
			}
			break;
		case 1:
			if (null != DriverNr) {
				property = DriverNr;
			} else {
				property = SoapPrimitive.NullSkip;
			}
			break;
		case 2:
			if (null != CardNr) {
				property = CardNr;
			} else {
				property = SoapPrimitive.NullSkip;
			}
			break;
		case 3:
			if (null != Surname) {
				property = Surname;
			} else {
				property = SoapPrimitive.NullSkip;
			}
			break;
		case 4:
			if (null != Forename) {
				property = Forename;
			} else {
				property = SoapPrimitive.NullSkip;
			}
			break;
		}
		return property;
	}

	@Override
	public int getPropertyCount() {
		return 5;
	}

	/**
	 * Fills info for slot index; all five slots are declared as strings in one namespace. An index
	 * outside 0 to 4 leaves info untouched. These names are also the ones loadProperty matches
	 * when reading.
	 */
	@Override
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
		switch (index) {
		case 0:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "PersonnelNr";
			info.namespace = "http://vendor.example/deliverysoap/";
			break;
		case 1:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "DriverNr";
			info.namespace = "http://vendor.example/deliverysoap/";
			break;
		case 2:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "CardNr";
			info.namespace = "http://vendor.example/deliverysoap/";
			break;
		case 3:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "Surname";
			info.namespace = "http://vendor.example/deliverysoap/";
			break;
		case 4:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "Forename";
			info.namespace = "http://vendor.example/deliverysoap/";
			break;
		}
	}

	@Override
	public void setProperty(int arg0, Object arg1) {
	}

	/**
	 * Builds a driver from a parsed SOAP node; a null node leaves every field null.
	 */
	public

	Driver(Object o, SoapLoadContext soapLoadContext) {
		loadFromSoap(o, soapLoadContext);
	}

	/**
	 * Only a SoapObject has its child properties read. Any other AttributeContainer is still
	 * stored as the source but sets no fields. A non-null value that is not an AttributeContainer
	 * fails the cast with ClassCastException.
	 */
	void loadFromSoap(Object o, SoapLoadContext soapLoadContext) {
		if (null != o) {
			AttributeContainer soapObject = (AttributeContainer) o;
			__source = soapObject;

			if (soapObject instanceof SoapObject) {

				SoapObject soapObject2 = (SoapObject) soapObject;
				int count = soapObject2.getPropertyCount();
				for (int i = 0; i < count; i++) {
					PropertyInfo propertyInfo = soapObject2.getPropertyInfo(i);
					loadProperty(propertyInfo, soapObject2, soapLoadContext);
				}
			}
		}

	}

	/**
	 * Copies one received property into the field of the same name, matched case-sensitively, and
	 * ignores unknown names. Because of the exact class test, a SoapPrimitive gives its text, a
	 * String is used as is, and any other value or null leaves the field unchanged. A repeated
	 * element therefore keeps the last one read.
	 */
	protected void loadProperty(PropertyInfo propertyInfo,
			SoapObject envelopeObject, SoapLoadContext soapLoadContext) {
		Object property = propertyInfo.getValue();
		if (propertyInfo.name.equals(
				"PersonnelNr")) {
			if (property != null) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive soapPrimitive = (SoapPrimitive) property;
					soapPrimitive.toString();
					PersonnelNr = soapPrimitive
							.toString();

				} else if (property instanceof String) {
					PersonnelNr = (java.lang.String) property;
				}
			}
		} else if (propertyInfo.name.equals(
				"DriverNr")) {
			if (property != null) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive soapPrimitive = (SoapPrimitive) property;
					soapPrimitive.toString();
					DriverNr = soapPrimitive
							.toString();

				} else if (property instanceof String) {
					DriverNr = (java.lang.String) property;
				}
			}
		} else if (propertyInfo.name.equals(
				"CardNr")) {
			if (property != null) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive soapPrimitive = (SoapPrimitive) property;
					soapPrimitive.toString();
					CardNr = soapPrimitive
							.toString();

				} else if (property instanceof String) {
					CardNr = (java.lang.String) property;
				}
			}
		} else if (propertyInfo.name.equals(
				"Surname")) {
			if (property != null) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive soapPrimitive = (SoapPrimitive) property;
					soapPrimitive.toString();
					Surname = soapPrimitive
							.toString();

				} else if (property instanceof String) {
					Surname = (java.lang.String) property;
				}
			}
		} else if (propertyInfo.name.equals(
				"Forename")) {
			if (property != null) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive soapPrimitive = (SoapPrimitive) property;
					soapPrimitive.toString();
					Forename = soapPrimitive.toString();

				} else if (property instanceof String) {
					Forename = (java.lang.String) property;
				}
			}
		}
	}
}
