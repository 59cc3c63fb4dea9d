/*
 * Models a tour query reply whose property list grows with its content: one slot per tour followed
 * by a single error slot. getPropertyCount, getPropertyInfo and getProperty all derive positions
 * from tours.size(). With two tours, for example, the count is 3, indices 0 and 1 are tours and
 * index 2 is the error. Reading appends each received tours element to the list and converts the
 * error through the SoapLoadContext.
 */
package com.dalvolio.oner.lifa.delivery.soap;

import java.util.ArrayList;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class GetTourResultType extends AttributeContainer implements KvmSerializable {

	/**
	 * A final list filled in place: every tours element read is appended, and earlier entries are
	 * never replaced.
	 */
	public final ArrayList<TourWithOpRemarks> tours = new ArrayList<TourWithOpRemarks>();
	public ErrorReturn error;

	private transient Object __source;

	public Object getOriginalXmlSource() {
		return __source;
	}

	public GetTourResultType() {
	}

	/**
	 * A null error becomes SoapPrimitive.NullSkip. A negative index, or one past the error slot,
	 * gives null.
	 */
	@Override
	public Object getProperty(int index) {
		Object property = null;
		if (index >= 0 && index < tours.size()) {
			property = tours.get(index);
		} else if (index == tours.size()) {
			if (null != error) {
				property = error;
			} else {
				property = SoapPrimitive.NullSkip;
			}
		}
		return property;
	}

	@Override
	public int getPropertyCount() {
		return tours.size() + 1;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
		if (index >= 0 && index < tours.size()) {
			info.type = TourWithOpRemarks.class;
			info.name = "tours";
			info.namespace = "http://vendor.example/deliverysoap/";
		}
		if (index == tours.size()) {
			info.type = ErrorReturn.class;
			info.name = "error";
			info.namespace = "http://vendor.example/deliverysoap/";
		}
	}

	@Override
	public void setProperty(int arg0, Object arg1) {
	}

	public

	GetTourResultType(Object o, SoapLoadContext soapLoadContext) {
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
	 * Each tours property is converted on its own with TourWithOpRemarks.class and added in the
	 * order read, so the list follows document order. A repeated error element overwrites the
	 * earlier one.
	 */
	protected void loadProperty(PropertyInfo propertyInfo, SoapObject envelopeObject,
			SoapLoadContext soapLoadContext) {
		Object property = propertyInfo.getValue();
		if (propertyInfo.name.equals("tours")) {
			if (property != null) {
				TourWithOpRemarks newTours = (TourWithOpRemarks) soapLoadContext.convert(property,
						TourWithOpRemarks.class, false);
				tours.add(newTours);
			}
		} else if (propertyInfo.name.equals("error")) {
			if (property != null) {
				error = (ErrorReturn) soapLoadContext.convert(property, ErrorReturn.class, false);
			}
		}
	}
}
