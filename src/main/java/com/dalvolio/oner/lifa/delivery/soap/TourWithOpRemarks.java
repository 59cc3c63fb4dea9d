/*
 * Wraps a Tour together with an operator remark for ksoap2 SOAP exchange. When sending,
 * OperatorRemarks is index 0 and the Tour is index 1, and either is left out of the message when
 * null. When receiving, the two-argument constructor runs loadFromSoap, which keeps the raw object
 * and fills the fields from matching child elements, building the Tour through the
 * SoapLoadContext.
 */
package com.dalvolio.oner.lifa.delivery.soap;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class TourWithOpRemarks extends AttributeContainer implements KvmSerializable {

    
	public Tour Tour;

    public String OperatorRemarks;

	private transient Object source;

	public TourWithOpRemarks()
	{
		
	}

	@Override
	public void setProperty(int index, Object value) {

	}

	@Override
	public int getPropertyCount() {
		// Fixed at two to match indices 0 and 1 in getProperty and getPropertyInfo; any other
		// index yields null there and leaves info untouched.
		return 2;
	}

	@Override
	public Object getProperty(int index) {
		if (index==0)
        {
        	if (OperatorRemarks!=null)
        		return OperatorRemarks;
        	else
        		return SoapPrimitive.NullSkip;
        }
        if (index==1)
        {
        	if (Tour!=null)
        		return Tour;
        	else
        		return SoapPrimitive.NullSkip;
        }
		return null;
	}

	@Override
	public void getPropertyInfo(int index,
			@SuppressWarnings("rawtypes") Hashtable table, PropertyInfo info) {
		if (index==0)
        {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "OperatorRemarks";
            info.namespace = "http://vendor.example/deliverysoap/";

        }

        if (index==1)
        {
            info.type = Tour.class;
            info.name = "Tour";
            info.namespace = "http://vendor.example/deliverysoap/";

        }
	}

	public Object getOriginalXmlSource() {
		return source;
	}

	/**
	 * Null input leaves the object unchanged. Any other input is cast and stored as source, but
	 * only a SoapObject has its children read.
	 */
	void loadFromSoap(Object soapObject, SoapLoadContext context) {
		if (soapObject == null)
			return;
		AttributeContainer soapObj = (AttributeContainer) soapObject;
		TourWithOpRemarks.this.source = soapObj;
    	
    	if (soapObj instanceof SoapObject){
            SoapObject soap = (SoapObject) soapObj;
            int len = soap.getPropertyCount();
            for (int i = 0; i < len; i++) {
                loadProperty(soap.getPropertyInfo(i), soap, context);
            }
        }
	}

	@SuppressWarnings("unused")
	protected void loadProperty(PropertyInfo propertyInfo, SoapObject soapObject, SoapLoadContext context) {
		Object obj = propertyInfo.getValue();
		if (propertyInfo.name.equals("OperatorRemarks")) {
			if (obj != null) {
			    if (obj.getClass().equals(SoapPrimitive.class)){
	                SoapPrimitive primitive =(SoapPrimitive) obj;
                    OperatorRemarks =primitive.toString();
	                
	            } else if (obj instanceof String) {
			    	OperatorRemarks =  (String) obj;
			    }
		    }
		} else if (propertyInfo.name.equals("Tour")) {
			if (obj != null) {
			    // A Tour element replaces any earlier Tour, while a null value keeps the current
			    // one.
			    Tour =  (Tour) context.createObject(obj, Tour.class, false); 
		    }
		}
	}

	public TourWithOpRemarks(Object soapObject, SoapLoadContext context) {
		loadFromSoap(soapObject, context);
	}

}
