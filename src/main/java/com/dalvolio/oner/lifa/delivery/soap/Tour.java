/*
 * Maps a delivery tour to and from ksoap2 SOAP messages. When sending, ksoap2 asks
 * getPropertyCount, then calls getPropertyInfo for each index to get the element name and type,
 * and getProperty to get the value. The two index tables must therefore stay aligned: fourteen
 * fixed fields at 0 to 13, followed by one repeated Positions element per list entry. When
 * receiving, the constructor that takes a SOAP object calls loadFromSoap, which keeps the raw
 * object in source. It then hands each child property to loadProperty, where the element name
 * picks the target field and nested Driver, Vehicle and Tourposition values are built through the
 * SoapLoadContext.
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

public class Tour extends AttributeContainer implements KvmSerializable {

    /**
     * loadProperty only appends to this list and nothing here clears it, so loading into an
     * instance that already holds entries adds to them rather than replacing them. The list order
     * fixes the order of the Positions elements sent out.
     */
    public final ArrayList<Tourposition> Positions = new ArrayList<Tourposition>();
	public String TourNr;
	public String TourDescription;
	public String Remarks;
	/**
	 * Defaults to TOUR_AT_SERVER, which stays in place when an incoming message has no StatusCode
	 * element or carries a null value for it.
	 */
	public PositionStatus StatusCode = PositionStatus.TOUR_AT_SERVER;
	public Driver Driver;
	public Driver CoDriver;
	public Vehicle Vehicle;
	public Vehicle Trailer;
	public String IMEI;
	public Date PlanningDate;
    public Date PlannedStart;
	public Date PlannedEnd;
    public String TrailerNr;
    public String VehicleNr;

	/**
	 * Holds the object last passed to loadFromSoap and is returned by getOriginalXmlSource;
	 * transient keeps it out of Java serialization.
	 */
	private transient Object source;

	public Tour()
	{

	}

	@Override
	public void setProperty(int index, Object value) {

	}

	// 14 fixed properties followed by one entry per position
	@Override
	public int getPropertyCount() {
		return 14 + Positions.size();
	}

	@Override
	public Object getProperty(int index) {
		// An absent field maps to SoapPrimitive.NullSkip, so ksoap2 leaves that element out of the
		// message instead of writing an empty one.
		if (index==0)
        {
        	if (TourNr!=null)
        		return TourNr;
        	else
        		return SoapPrimitive.NullSkip;
        }
        if (index==1)
        {
        	if (TourDescription!=null)
        		return TourDescription;
        	else
        		return SoapPrimitive.NullSkip;
        }
        if (index==2)
        {
        	if (Remarks!=null)
        		return Remarks;
        	else
        		return SoapPrimitive.NullSkip;
        }
        if (index==3)
        {
		    // The enum goes out as its toString() text, and loadProperty reads it back with
		    // PositionStatus.fromValue, so both must agree on the same text form.
		    if (StatusCode!=null)
		    	return StatusCode.toString();
		    else
		    	return SoapPrimitive.NullSkip;
        }
        if (index==4)
        {
        	if (Driver!=null)
        		return Driver;
        	else
        		return SoapPrimitive.NullSkip;
        }
        if (index==5)
        {
        	if (CoDriver!=null)
        		return CoDriver;
        	else
        		return SoapPrimitive.NullSkip;
        }
        if (index==6)
        {
        	if (Vehicle!=null)
        		return Vehicle;
        	else
        		return SoapPrimitive.NullSkip;
        }
        if (index==7)
        {
        	if (Trailer!=null)
        		return Trailer;
        	else
        		return SoapPrimitive.NullSkip;
        }
        if (index==8)
        {
        	if (IMEI!=null)
        		return IMEI;
        	else
        		return SoapPrimitive.NullSkip;
        }
        if (index==9)
        {
        	// Dates are sent as strings built by the SoapDateFormat formatter, which matches the
        	// STRING_CLASS type declared in getPropertyInfo and the parseDate call used on load.
        	if (PlanningDate!=null)
        		return SoapDateFormat.getDateFormat().format(PlanningDate);
        	else
        		return SoapPrimitive.NullSkip;
        }
        if (index==10)
        {
            if (PlannedStart!=null)
                return SoapDateFormat.getDateFormat().format(PlannedStart);
            else
                return SoapPrimitive.NullNilElement;
        }
        if (index==11)
        {
        	if (PlannedEnd!=null)
        		return SoapDateFormat.getDateFormat().format(PlannedEnd);
        	else
        		return SoapPrimitive.NullNilElement;
        }
        if (index==12)
        {
            if (TrailerNr!=null)
                return TrailerNr;
            else
                return SoapPrimitive.NullSkip;
        }
        if (index==13)
        {
            if (VehicleNr!=null)
                return VehicleNr;
            else
                return SoapPrimitive.NullSkip;
        }

        // Indices from 14 onward address Positions: with three positions, indices 14, 15 and 16
        // return Positions.get(0), get(1) and get(2).
        if (index>=14 && index < 14+Positions.size())
		{
			return Positions.get(index-14);
		}

		// Any index past 13 plus the list size falls through to null; with three positions, index
		// 17 returns null.
		return null;
	}

	@Override
	public void getPropertyInfo(int index,
			@SuppressWarnings("rawtypes") Hashtable table, PropertyInfo info) {
		// Each branch must name the same field that getProperty returns at that index; reordering
		// one method without the other would send values under the wrong element names.
		if (index==0)
        {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "TourNr";
            info.namespace = "http://vendor.example/deliverysoap/";

        }
		
        if (index==1)
        {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "TourDescription";
            info.namespace = "http://vendor.example/deliverysoap/";

        }

        if (index==2)
        {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "Remarks";
            info.namespace = "http://vendor.example/deliverysoap/";

        }
        
        if (index==3)
        {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "StatusCode";
            info.namespace = "http://vendor.example/deliverysoap/";

        }

        if (index==4)
        {
            info.type = Driver.class;
            info.name = "Driver";
            info.namespace = "http://vendor.example/deliverysoap/";

        }

        if (index==5)
        {
            info.type = Driver.class;
            info.name = "CoDriver";
            info.namespace = "http://vendor.example/deliverysoap/";

        }

        if (index==6)
        {
            info.type = Vehicle.class;
            info.name = "Vehicle";
            info.namespace = "http://vendor.example/deliverysoap/";

        }

        if (index==7)
        {
            info.type = Vehicle.class;
            info.name = "Trailer";
            info.namespace = "http://vendor.example/deliverysoap/";

        }

        if (index==8)
        {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "IMEI";
            info.namespace = "http://vendor.example/deliverysoap/";

        }
        if (index==9)
        {
            // The date fields are typed as strings because getProperty hands them over already
            // formatted.
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "PlanningDate";
            info.namespace = "http://vendor.example/deliverysoap/";

        }
        if (index==10)
        {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "PlannedStart";
            info.namespace = "http://vendor.example/deliverysoap/";

        }

        if (index==11)
        {
        	info.type = PropertyInfo.STRING_CLASS;
            info.name = "PlannedEnd";
            info.namespace = "http://vendor.example/deliverysoap/";

        }

        if (index==12)
        {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "TrailerNr";
            info.namespace = "http://vendor.example/deliverysoap/";

        }

        if (index==13)
        {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "VehicleNr";
            info.namespace = "http://vendor.example/deliverysoap/";

        }

        // Every position index reports the same name, so the list is written as a run of sibling
        // Positions elements, each typed Tourposition. An index outside all ranges leaves info
        // untouched.
        if (index>=14 && index < 14 + Positions.size())
        {
            info.type = Tourposition.class;
            info.name = "Positions";
            info.namespace = "http://vendor.example/deliverysoap/";
        }

	}

	public Object getOriginalXmlSource() {
		return source;
	}

	/**
	 * A null input leaves the object unchanged. Any non-null input is cast to AttributeContainer
	 * and stored as source before its type is checked, so a SoapPrimitive is kept but sets no
	 * fields. Only a SoapObject has its child properties walked, in the order they appear.
	 */
	void loadFromSoap(Object soapObject, SoapLoadContext context) {
		if (soapObject == null)
			return;
		AttributeContainer soapObj = (AttributeContainer) soapObject;
		Tour.this.source = soapObj;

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
		// Properties are matched by exact element name, and names not listed here are ignored. A
		// null value keeps the field's current value, including any default.
		Object obj = propertyInfo.getValue();
		if (propertyInfo.name.equals("TourNr")) {
			if (obj != null) {
			    // The check is on the exact class, so only a plain SoapPrimitive takes this branch
			    // and has its text used as the value. An already decoded String is taken as it is,
			    // and any other type is ignored.
			    if (obj.getClass().equals(SoapPrimitive.class)){
	                SoapPrimitive primitive =(SoapPrimitive) obj;
	                TourNr =primitive.toString();
	                
	            } else if (obj instanceof String) {
			    	TourNr =  (String) obj;
			    }
		    }
		} else if (propertyInfo.name.equals("TourDescription")) {
			if (obj != null) {
			    if (obj.getClass().equals(SoapPrimitive.class)){
	                SoapPrimitive primitive =(SoapPrimitive) obj;
	                TourDescription =primitive.toString();
	                
	            } else if (obj instanceof String) {
			    	TourDescription =  (String) obj;
			    }
		    }
		} else if (propertyInfo.name.equals("Remarks")) {
			if (obj != null) {
			    if (obj.getClass().equals(SoapPrimitive.class)){
	                SoapPrimitive primitive =(SoapPrimitive) obj;
	                Remarks =primitive.toString();
	            } else if (obj instanceof String) {
	            	Remarks =  (String) obj;
			    }
		    }
		} else if (propertyInfo.name.equals("StatusCode")) {
			if (obj != null) {
			    if (obj.getClass().equals(SoapPrimitive.class)){
	                SoapPrimitive primitive =(SoapPrimitive) obj;
	                // PositionStatus.fromValue turns the text back into the enum, reversing the
	                // toString() used in getProperty.
	                StatusCode =PositionStatus.fromValue(primitive.toString());
	                
	            } else if (obj instanceof PositionStatus) {
			    	StatusCode =  (PositionStatus) obj;
			    }
		    }	    	    
		} else if (propertyInfo.name.equals("Driver")) {
			if (obj != null) {
                
			    // Complex nested values are handed to the load context to build the typed object;
			    // the same pattern is used for CoDriver, Vehicle, Trailer and each position.
			    Driver =  (Driver) context.createObject(obj, Driver.class, false); 
			    
		    }
		} else if (propertyInfo.name.equals("CoDriver")) {
			if (obj != null) {
                
                CoDriver =  (Driver) context.createObject(obj, Driver.class, false); 
                
            }
		}  else if (propertyInfo.name.equals("Vehicle")) {
			if (obj != null) {
                
			    Vehicle =  (Vehicle) context.createObject(obj, Vehicle.class, false); 
			    
		    }
		} else if (propertyInfo.name.equals("Trailer")) {
			if (obj != null) {
                
                Trailer =  (Vehicle) context.createObject(obj, Vehicle.class, false); 
                
            }
		} else if (propertyInfo.name.equals("IMEI")) {
			if (obj != null) {
                
			    if (obj.getClass().equals(SoapPrimitive.class)){
	                SoapPrimitive primitive =(SoapPrimitive) obj;
	                IMEI =primitive.toString();
	                
	            } else if (obj instanceof String) {
			    	IMEI =  (String) obj;
			    }
			    
		    }
		} else if (propertyInfo.name.equals("PlanningDate")) {
			if (obj != null) {
                
			    if (obj.getClass().equals(SoapPrimitive.class)){
	                SoapPrimitive primitive =(SoapPrimitive) obj;
	                // Date text is parsed by SoapDateFormat.parseDate, the counterpart of the
	                // formatter used when sending.
	                PlanningDate =SoapDateFormat.parseDate(primitive.toString());
	                
	            } else if (obj instanceof Date) {
	            	PlanningDate =  (Date) obj;
			    }
			    
		    }
		} else if (propertyInfo.name.equals("PlannedStart")) {
            if (obj != null) {
                
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive =(SoapPrimitive) obj;
                    PlannedStart =SoapDateFormat.parseDate(primitive.toString());
                    
                } else if (obj instanceof Date) {
                    PlannedStart =  (Date) obj;
                }
                
            }
        } else if (propertyInfo.name.equals("PlannedEnd")) {
			if (obj != null) {
                
			    if (obj.getClass().equals(SoapPrimitive.class)){
	                SoapPrimitive primitive =(SoapPrimitive) obj;
	                PlannedEnd =SoapDateFormat.parseDate(primitive.toString());
	                
	            } else if (obj instanceof Date) {
	            	PlannedEnd =  (Date) obj;
			    }
			    
		    }
		} else if (propertyInfo.name.equals("TrailerNr")) {
			if (obj != null) {
                
			    if (obj.getClass().equals(SoapPrimitive.class)){
	                SoapPrimitive primitive =(SoapPrimitive) obj;
                    TrailerNr =primitive.toString();
	                
	            } else if (obj instanceof String) {
			    	TrailerNr =  (String) obj;
			    }
			    
		    }
		} else if (propertyInfo.name.equals("VehicleNr")) {
			if (obj != null) {
                
			    if (obj.getClass().equals(SoapPrimitive.class)){
	                SoapPrimitive primitive =(SoapPrimitive) obj;
                    VehicleNr =primitive.toString();
	                
	            } else if (obj instanceof String) {
			    	VehicleNr =  (String) obj;
			    }
			    
		    }
		} else if (propertyInfo.name.equals("Positions")) {
			if (obj != null) {
			    // Each Positions element in the message arrives as a separate property, so each
			    // one appends one Tourposition and the message order is kept.
			    Tourposition it =  (Tourposition) context.createObject(obj, Tourposition.class, false); 
			    Positions.add(it);
		    }
		}
	}

	/**
	 * Builds a tour straight from a received SOAP object by delegating to loadFromSoap; a null
	 * object yields a tour holding only the field defaults.
	 */
	public Tour(Object soapObject, SoapLoadContext context) {
		loadFromSoap(soapObject, context);
	}

}
