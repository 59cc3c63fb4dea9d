/*
 * Represents one fleet action record of ten values and converts it to and from ksoap2 SOAP
 * objects. getPropertyInfo and getProperty share a fixed slot order from 0 to 9. The numbers and
 * the boolean are declared with their ksoap2 classes, while the two enums and the date go out as
 * text. Reading runs through the two-argument constructor, loadFromSoap and loadProperty, which
 * turn received text back into Boolean, Long, enum and Date values. Fields not present in a
 * received node keep their initial values.
 */
package com.dalvolio.oner.lifa.delivery.soap;

import java.util.Date;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

import types.InterruptionType;
import types.PositionStatus;

public class FleetAction extends AttributeContainer implements KvmSerializable {

	public Boolean DeleteOldActions;
	/**
	 * ServerActionID, DeviceActionID and SerialNo start at 0L, and getProperty passes them on
	 * without a NullSkip check. When never set, they are sent as 0 rather than left out.
	 */
	public Long ServerActionID = 0L;
	public Long DeviceActionID = 0L;
	public String IMEI;
	public String TourNr;
	public Long SerialNo = 0L;
	/**
	 * ActionCode and Interruption start at these enum constants, so when never set they are sent
	 * as their text instead of being skipped.
	 */
	public PositionStatus ActionCode = PositionStatus.TOUR_AT_SERVER;
	public InterruptionType Interruption = InterruptionType.INTERRUPT_NO_INTERRUPT;
	public String Remarks;
	/**
	 * Has no default, so a Timestamp that was never set stays null and is omitted when sending.
	 */
	public Date Timestamp;

	private transient Object __source;

	public Object getOriginalXmlSource() {
		return __source;
	}

	public FleetAction() {
	}

	/**
	 * Returns the value for slot index. Enums go out through toString and Timestamp as text from
	 * SoapDateFormat, matching the STRING_CLASS types in getPropertyInfo. Null fields other than
	 * the three Long slots become SoapPrimitive.NullSkip, and an index outside 0 to 9 gives null.
	 */
	@Override
	public Object getProperty(int index) {
		Object property = null;
		switch (index) {
		case 0:
			if (null != DeleteOldActions) {
				property = DeleteOldActions;
			} else {
				property = SoapPrimitive.NullSkip;
			}
			break;
		case 1:
			property = ServerActionID;
			break;
		case 2:
			property = DeviceActionID;
			break;
		case 3:
			if (null != IMEI) {
				property = IMEI;
			} else {
				property = SoapPrimitive.NullSkip;
			}
			break;
		case 4:
			if (null != TourNr) {
				property = TourNr;
			} else {
				property = SoapPrimitive.NullSkip;
			}
			break;
		case 5:
			property = SerialNo;
			break;
		case 6:
			if (null != ActionCode) {
				property = ActionCode.toString();
			} else {
				property = SoapPrimitive.NullSkip;
			}
			break;
		case 7:
			if (null != Interruption) {
				property = Interruption.toString();
			} else {
				property = SoapPrimitive.NullSkip;
			}
			break;
		case 8:
			if (null != Remarks) {
				property = Remarks;
			} else {
				property = SoapPrimitive.NullSkip;
			}
			break;
		case 9:
			if (null != Timestamp) {
				property = SoapDateFormat.getFormat().format(Timestamp);
			} else {
				property = SoapPrimitive.NullSkip;
			}
			break;
		}
		return property;
	}

	@Override
	public int getPropertyCount() {
		return 10;
	}

	/**
	 * The slot order here must match getProperty and the count of 10, and loadProperty compares
	 * against these same names. An index outside 0 to 9 leaves info unchanged.
	 */
	@Override
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
		switch (index) {
		case 0:
			info.type = PropertyInfo.BOOLEAN_CLASS;
			info.name = "DeleteOldActions";
			info.namespace = "http://vendor.example/deliverysoap/";
			break;
		case 1:
			info.type = PropertyInfo.LONG_CLASS;
			info.name = "ServerActionID";
			info.namespace = "http://vendor.example/deliverysoap/";
			break;
		case 2:
			info.type = PropertyInfo.LONG_CLASS;
			info.name = "DeviceActionID";
			info.namespace = "http://vendor.example/deliverysoap/";
			break;
		case 3:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "IMEI";
			info.namespace = "http://vendor.example/deliverysoap/";
			break;
		case 4:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "TourNr";
			info.namespace = "http://vendor.example/deliverysoap/";
			break;
		case 5:
			info.type = PropertyInfo.LONG_CLASS;
			info.name = "SerialNo";
			info.namespace = "http://vendor.example/deliverysoap/";
			break;
		case 6:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "ActionCode";
			info.namespace = "http://vendor.example/deliverysoap/";
			break;
		case 7:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "Interruption";
			info.namespace = "http://vendor.example/deliverysoap/";
			break;
		case 8:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "Remarks";
			info.namespace = "http://vendor.example/deliverysoap/";
			break;
		case 9:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "Timestamp";
			info.namespace = "http://vendor.example/deliverysoap/";
			break;
		}
	}

	@Override
	public void setProperty(int arg0, Object arg1) {
	}

	public

	FleetAction(Object o, SoapLoadContext soapLoadContext) {
		loadFromSoap(o, soapLoadContext);
	}

	/**
	 * Reads each child property of a SoapObject in document order, so for a repeated element the
	 * later value wins. A container that is not a SoapObject is kept as the source but sets
	 * nothing.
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
	 * Dispatches on the exact property name and converts SoapPrimitive text per field.
	 * Boolean.valueOf gives true only for "true" in any case, so "TRUE" gives true and "1" gives
	 * false. Long.valueOf turns "42" into 42 and throws NumberFormatException on text such as
	 * "4.2".
	 */
	protected void loadProperty(PropertyInfo propertyInfo,
			SoapObject envelopeObject, SoapLoadContext soapLoadContext) {
		Object property = propertyInfo.getValue();
		if (propertyInfo.name.equals("DeleteOldActions")) {
			if (property != null) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive soapPrimitive = (SoapPrimitive) property;
					soapPrimitive.toString();
					DeleteOldActions = Boolean.valueOf(soapPrimitive.toString());

				} else if (property instanceof Boolean) {
					DeleteOldActions = (Boolean) property;
				}
			}
		} else if (propertyInfo.name.equals("ServerActionID")) {
			if (property != null) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive soapPrimitive = (SoapPrimitive) property;
					soapPrimitive.toString();
					ServerActionID = Long.valueOf(soapPrimitive.toString());

				} else if (property instanceof Long) {
					ServerActionID = (java.lang.Long) property;
				}
			}
		} else if (propertyInfo.name.equals("DeviceActionID")) {
			if (property != null) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive soapPrimitive = (SoapPrimitive) property;
					soapPrimitive.toString();
					DeviceActionID = Long.valueOf(soapPrimitive.toString());

				} else if (property instanceof Long) {
					DeviceActionID = (java.lang.Long) property;
				}
			}
		} else if (propertyInfo.name.equals("IMEI")) {
			if (property != null) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive soapPrimitive = (SoapPrimitive) property;
					soapPrimitive.toString();
					IMEI = soapPrimitive.toString();

				} else if (property instanceof String) {
					IMEI = (java.lang.String) property;
				}
			}
		} else if (propertyInfo.name.equals("TourNr")) {
			if (property != null) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive soapPrimitive = (SoapPrimitive) property;
					soapPrimitive.toString();
					TourNr = soapPrimitive.toString();

				} else if (property instanceof String) {
					TourNr = (java.lang.String) property;
				}
			}
		} else if (propertyInfo.name.equals("SerialNo")) {
			if (property != null) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive soapPrimitive = (SoapPrimitive) property;
					soapPrimitive.toString();
					SerialNo = Long.valueOf(soapPrimitive.toString());

				} else if (property instanceof Long) {
					SerialNo = (java.lang.Long) property;
				}
			}
		} else if (propertyInfo.name.equals("ActionCode")) {
			if (property != null) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive soapPrimitive = (SoapPrimitive) property;
					soapPrimitive.toString();
					// Text is mapped by PositionStatus.fromValue; a value that is already a
					// PositionStatus is stored directly.
					ActionCode = PositionStatus.fromValue(soapPrimitive.toString());

				} else if (property instanceof PositionStatus) {
					ActionCode = (PositionStatus) property;
				}
			}
		} else if (propertyInfo.name.equals("Interruption")) {
			if (property != null) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive soapPrimitive = (SoapPrimitive) property;
					soapPrimitive.toString();
					Interruption = InterruptionType.fromValue(soapPrimitive.toString());

				} else if (property instanceof InterruptionType) {
					Interruption = (InterruptionType) property;
				}
			}
		} else if (propertyInfo.name.equals("Remarks")) {
			if (property != null) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive soapPrimitive = (SoapPrimitive) property;
					soapPrimitive.toString();
					Remarks = soapPrimitive.toString();

				} else if (property instanceof String) {
					Remarks = (java.lang.String) property;
				}
			}
		} else if (propertyInfo.name.equals("Timestamp")) {
			if (property != null) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive soapPrimitive = (SoapPrimitive) property;
					soapPrimitive.toString();
					// The received text is parsed by SoapDateFormat.parse, from the same helper
					// class whose formatter getProperty uses for sending.
					Timestamp = SoapDateFormat.parse(soapPrimitive.toString());

				} else if (property instanceof Date) {
					Timestamp = (Date) property;
				}
			}
		}
	}
}
