/*
 * Carries an error report of method, description and code between the application and ksoap2 SOAP
 * messages. The three slots are described by index in getPropertyInfo and valued in getProperty.
 * The two-argument constructor fills the fields from a parsed node by matching element names. The
 * code is held as a types.ErrorCode, which defaults to OK, but it travels as text.
 */
package com.dalvolio.oner.lifa.delivery.soap;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class ErrorReturn extends AttributeContainer implements KvmSerializable {

	public String ErrorMethod;
	public String ErrorDescription;
	// Qualified because the field name hides the type name
	public types.ErrorCode ErrorCode = types.ErrorCode.OK;

	private transient Object __source;

	public Object getOriginalXmlSource() {
		return __source;
	}

	public ErrorReturn() {
	}

	/**
	 * Slot 2 sends the code's toString text. Null fields become SoapPrimitive.NullSkip so they are
	 * omitted, and an index outside 0 to 2 gives null.
	 */
	@Override
	public Object getProperty(int index) {
		Object property = null;
		switch (index) {
		case 0:
			if (null != ErrorMethod) {
				property = ErrorMethod;
			} else {
				property = SoapPrimitive.NullSkip;
			}
			break;
		case 1:
			if (null != ErrorDescription) {
				property = ErrorDescription;
			} else {
				property = SoapPrimitive.NullSkip;
			}
			break;
		case 2:
			if (null != ErrorCode) {
				property = ErrorCode.toString();
			} else {
				property = SoapPrimitive.NullSkip;
			}
			break;
		}
		return property;
	}

	@Override
	public int getPropertyCount() {
		return 3;
	}

	/**
	 * ErrorCode is declared as a string because getProperty sends its text form; an index outside
	 * 0 to 2 leaves info unchanged.
	 */
	@Override
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
		switch (index) {
		case 0:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "ErrorMethod";
			info.namespace = "http://vendor.example/deliverysoap/";
			break;
		case 1:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "ErrorDescription";
			info.namespace = "http://vendor.example/deliverysoap/";
			break;
		case 2:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "ErrorCode";
			info.namespace = "http://vendor.example/deliverysoap/";
			break;
		}
	}

	@Override
	public void setProperty(int arg0, Object arg1) {
	}

	public

	ErrorReturn(Object o, SoapLoadContext soapLoadContext) {
		loadFromSoap(o, soapLoadContext);
	}

	/**
	 * Stores the node as the source, then reads properties only if it is a SoapObject. A null node
	 * leaves the defaults in place, including ErrorCode OK.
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
	 * Matches property names exactly. For ErrorCode, text from a SoapPrimitive goes through
	 * types.ErrorCode.fromValue, and a value already of that enum type is taken directly. Any
	 * other type, or null, keeps the current code.
	 */
	protected void loadProperty(PropertyInfo propertyInfo,
			SoapObject envelopeObject, SoapLoadContext soapLoadContext) {
		Object property = propertyInfo.getValue();
		if (propertyInfo.name.equals("ErrorMethod")) {
			if (property != null) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive soapPrimitive = (SoapPrimitive) property;
					soapPrimitive.toString();
					ErrorMethod = soapPrimitive.toString();

				} else if (property instanceof String) {
					ErrorMethod = (java.lang.String) property;
				}
			}
		} else if (propertyInfo.name.equals("ErrorDescription")) {
			if (property != null) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive soapPrimitive = (SoapPrimitive) property;
					soapPrimitive.toString();
					ErrorDescription = soapPrimitive.toString();

				} else if (property instanceof String) {
					ErrorDescription = (java.lang.String) property;
				}
			}
		} else if (propertyInfo.name.equals("ErrorCode")) {
			if (property != null) {
				if (property.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive soapPrimitive = (SoapPrimitive) property;
					soapPrimitive.toString();
					ErrorCode = types.ErrorCode.fromValue(soapPrimitive
							.toString());

				} else if (property instanceof types.ErrorCode) {
					ErrorCode = (types.ErrorCode) property;
				}
			}
		}
	}
}
