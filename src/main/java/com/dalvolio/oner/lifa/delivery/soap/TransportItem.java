/*
 * Carries one transported article (name, amount and packaging) through ksoap2 SOAP messages, with
 * all three held as plain strings. Sending walks indices 0 to 2, using getPropertyInfo for names
 * and getProperty for values, so the two must stay in the same order; a null field is left out of
 * the message. Receiving goes through the two-argument constructor into loadFromSoap, which keeps
 * the raw object in source and copies each matching child element into its field.
 */
package com.dalvolio.oner.lifa.delivery.soap;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class TransportItem extends AttributeContainer implements KvmSerializable {

    
	public String ArticleName;
	/**
	 * Amount is kept as text exactly as received or set, so no numeric parsing or checking happens
	 * here.
	 */
	public String Amount;
	public String Packaging;


	/**
	 * Set by loadFromSoap and returned by getOriginalXmlSource; transient keeps it out of Java
	 * serialization.
	 */
	private transient Object source;

	public TransportItem()
	{

	}

	@Override
	public void setProperty(int index, Object value) {

	}

	@Override
	public int getPropertyCount() {
		return 3;
	}

	@Override
	public Object getProperty(int index) {
		if (index==0)
        {
        	// A null field becomes SoapPrimitive.NullSkip, so ksoap2 omits the element instead of
        	// sending an empty one.
        	if (ArticleName!=null)
        		return ArticleName;
        	else
        		return SoapPrimitive.NullSkip;
        }
        if (index==1)
        {
        	if (Amount!=null)
        		return Amount;
        	else
        		return SoapPrimitive.NullSkip;
        }
        if (index==2)
        {
        	if (Packaging!=null)
        		return Packaging;
        	else
        		return SoapPrimitive.NullSkip;
        }

		// Indices past 2 return null, and getPropertyInfo likewise leaves info unchanged for them.
		return null;
	}

	@Override
	public void getPropertyInfo(int index,
			@SuppressWarnings("rawtypes") Hashtable table, PropertyInfo info) {
		if (index==0)
        {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "ArticleName";
            info.namespace = "http://vendor.example/deliverysoap/";

        }

        if (index==1)
        {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "Amount";
            info.namespace = "http://vendor.example/deliverysoap/";

        }

        if (index==2)
        {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "Packaging";
            info.namespace = "http://vendor.example/deliverysoap/";

        }
	}

	public Object getOriginalXmlSource() {
		return source;
	}

	/**
	 * Null input returns at once. Any other input is cast to AttributeContainer, which throws for
	 * any other type, and is stored as source; only a SoapObject has its children read.
	 */
	void loadFromSoap(Object soapObject, SoapLoadContext context) {
		if (soapObject == null)
			return;
		AttributeContainer soapObj = (AttributeContainer) soapObject;
		TransportItem.this.source = soapObj;
    	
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
		if (propertyInfo.name.equals("ArticleName")) {
			if (obj != null) {
			    // Only the exact SoapPrimitive class is converted via toString(), and a String is
			    // used directly. Other value types or nulls leave the field unchanged, and unknown
			    // element names fall through every branch.
			    if (obj.getClass().equals(SoapPrimitive.class)){
	                SoapPrimitive primitive =(SoapPrimitive) obj;
                    ArticleName =primitive.toString();
	                
	            } else if (obj instanceof String) {
			    	ArticleName =  (String) obj;
			    }
		    }
		} else if (propertyInfo.name.equals("Amount")) {
			if (obj != null) {
			    if (obj.getClass().equals(SoapPrimitive.class)){
	                SoapPrimitive primitive =(SoapPrimitive) obj;
                    Amount =primitive.toString();
	                
	            } else if (obj instanceof String) {
			    	Amount =  (String) obj;
			    }
		    }
		} else if (propertyInfo.name.equals("Packaging")) {
			if (obj != null) {
			    if (obj.getClass().equals(SoapPrimitive.class)){
	                SoapPrimitive primitive =(SoapPrimitive) obj;
                    Packaging =primitive.toString();
	                
	            } else if (obj instanceof String) {
			    	Packaging =  (String) obj;
			    }
		    }
		}
	}

	public TransportItem(Object soapObject, SoapLoadContext context) {
		loadFromSoap(soapObject, context);
	}

}
