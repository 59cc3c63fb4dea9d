/*
 * Holds the reply to importing a fleet action: an optional nested ErrorReturn and the server's
 * action number. For sending, slot 0 is the error, declared with ErrorReturn.class, and slot 1 is
 * the number. For reading, the nested error is handed to the SoapLoadContext for conversion, while
 * the number is parsed locally.
 */
package com.dalvolio.oner.lifa.delivery.soap;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class FleetActionImportResult extends AttributeContainer

implements KvmSerializable {

	public ErrorReturn Error;
	/**
	 * Starts at 0L and is passed on without a NullSkip check, so a reply without this element
	 * reads as 0 and is sent as 0.
	 */
	public Long ServerActionNo = 0L;

	private transient Object __source;

	public Object getOriginalXmlSource() {
		return __source;
	}

	public FleetActionImportResult() {
	}

	/**
	 * A null Error becomes SoapPrimitive.NullSkip so the element is left out; an index other than
	 * 0 or 1 gives null.
	 */
	@Override
	public Object getProperty(int index) {
		Object property = null;
		switch (index) {
		case 0:
			if (null != Error) {
				property = Error;
			} else {
				property = SoapPrimitive.NullSkip;
			}
			break;
		case 1:
			property = ServerActionNo;
			break;
		}
		return property;
	}

	@Override
	public int getPropertyCount() {
		return 2;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
		switch (index) {
		case 0:
			info.type = ErrorReturn.class;
			info.name = "Error";
			info.namespace = "http://vendor.example/deliverysoap/";
			break;
		case 1:
			info.type = PropertyInfo.LONG_CLASS;
			info.name = "ServerActionNo";
			info.namespace = "http://vendor.example/deliverysoap/";
			break;
		}
	}

	@Override
	public void setProperty(int arg0, Object arg1) {
	}

	public

	FleetActionImportResult(Object o, SoapLoadContext soapLoadContext) {
		loadFromSoap(o, soapLoadContext);
	}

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
	 * Error is built through soapLoadContext.convert with ErrorReturn.class and cast back, so the
	 * context must be non-null whenever an Error element is present. ServerActionNo text goes
	 * through Long.valueOf, which throws NumberFormatException for non-numeric text.
	 */
	protected void loadProperty(PropertyInfo propertyInfo, SoapObject envelopeObject,
			SoapLoadContext soapLoadContext) {
		Object property = propertyInfo.getValue();
		if (propertyInfo.name.equals("Error")) {
			if (property != null) {
				Error = (ErrorReturn) soapLoadContext.convert(property, ErrorReturn.class, false);
			}
		} else if (propertyInfo.name.equals("ServerActionNo")) {
			if (property != null) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive soapPrimitive = (SoapPrimitive) property;
					soapPrimitive.toString();
					ServerActionNo = Long.valueOf(soapPrimitive.toString());

				} else if (property instanceof Long) {
					ServerActionNo = (java.lang.Long) property;
				}
			}
		}
	}
}
