/*
 * Holds one vehicle record and maps it to and from SOAP through the ksoap2 KvmSerializable
 * contract. For outgoing messages, ksoap2 reads getPropertyCount and then calls getPropertyInfo
 * and getProperty with the same index, 0 to 11, to get each element's name, type, namespace and
 * value. The index order in those two methods and the count of 12 must therefore stay in step.
 * Incoming data goes the other way: the loading constructor hands a parsed SOAP node to
 * loadFromSoap, which walks its child properties and lets loadProperty copy each one into the
 * matching public field by element name.
 */
package com.dalvolio.oner.lifa.delivery.soap;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Extends AttributeContainer so the object can carry SOAP attributes alongside its element
 * properties.
 */
public class Vehicle extends AttributeContainer implements KvmSerializable {

    public String        IMEI;
    public String        VehicleNr;
    public String        TrailerNr;
    public String        LicencePlate;
    /**
     * Numeric fields start at zero, so a freshly built or partly loaded vehicle still sends a
     * number for each of them.
     */
    public Float         EmptyWeight = 0.0f ;
    public Integer       Height  = 0 ;
    public Integer       Length = 0 ;
    public Integer       Width = 0 ;
    public String        DriverNr1;
    public String        DriverNr2;
    public Integer       TypeNr  = 0 ;
    public String        TypeDescription;
    /**
     * Keeps the node this object was loaded from; transient keeps it out of Java serialization,
     * and it stays null for objects built with the empty constructor.
     */
    private transient Object originalXmlSource;
    public Vehicle (){

        //empty constructor

    }
    /**
     * Builds the object straight from a parsed SOAP node; a null source leaves every field at its
     * default.
     */
    public Vehicle (Object source, SoapLoadContext context) {

        //Constructor loading the values from a SOAP object

        super();
        loadFromSoap(source, context);

    }
    public Object getOriginalXmlSource() {
        return originalXmlSource;
    }
    @Override
    public int getPropertyCount() {
        // Must equal the number of indexes handled in getProperty and getPropertyInfo, since
        // ksoap2 asks for indexes 0 up to this count minus one.
        return 12;
    }

    @Override
    public Object getProperty(int index) {
        // A null string field gives the SoapPrimitive.NullSkip marker instead of null, so the
        // element can be skipped when the message is written.
        if (index == 0) {
            if(IMEI != null) {
                return IMEI;
            }
            else return SoapPrimitive.NullSkip;
        }

        if (index == 1) {
            if(VehicleNr != null) {
                return VehicleNr;
            }
            else return SoapPrimitive.NullSkip;
        }

        if (index == 2) {
            if(TrailerNr != null) {
                return TrailerNr;
            }
            else return SoapPrimitive.NullSkip;
        }

        if (index == 3) {
            if(LicencePlate != null) {
                return LicencePlate;
            }
            else return SoapPrimitive.NullSkip;
        }

        // Numeric wrappers are returned as they are, with no NullSkip check, so they rely on their
        // zero defaults.
        if (index == 4) {
            return EmptyWeight;}

        if (index == 5) {
            return Height;}

        if (index == 6) {
            return Length;}

        if (index == 7) {
            return Width;}

        if (index == 8) {
            if(DriverNr1 != null) {
                return DriverNr1;
            }
            else return SoapPrimitive.NullSkip;
        }

        if (index == 9) {
            if(DriverNr2 != null) {
                return DriverNr2;
            }
            else return SoapPrimitive.NullSkip;
        }

        if (index == 10) {
            return TypeNr;}

        if (index == 11) {
            if(TypeDescription != null) {
                return TypeDescription;
            }
            else return SoapPrimitive.NullSkip;
        }

        // Any index outside 0 to 11 yields null.
        return null;
    }

    @Override
    public void setProperty(int index, Object value) {
    }

    @Override
    public void getPropertyInfo(int index,@SuppressWarnings("rawtypes") Hashtable arg1, PropertyInfo info) {
        // Each index sets the name, the shared namespace and the type for the same field that
        // getProperty returns at that index; an index outside 0 to 11 leaves info unchanged.
        if (index == 0) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "IMEI";
            info.namespace= "http://dalvolio.com/deliverysoap/";
        }
        if (index == 1) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "VehicleNr";
            info.namespace= "http://dalvolio.com/deliverysoap/";
        }
        if (index == 2) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "TrailerNr";
            info.namespace= "http://dalvolio.com/deliverysoap/";
        }
        if (index == 3) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "LicencePlate";
            info.namespace= "http://dalvolio.com/deliverysoap/";
        }
        if (index == 4) {
            // EmptyWeight uses Float.class directly, matching the Float value that getProperty
            // returns for index 4.
            info.type = Float.class;
            info.name = "EmptyWeight";
            info.namespace= "http://dalvolio.com/deliverysoap/";
        }
        if (index == 5) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "Height";
            info.namespace= "http://dalvolio.com/deliverysoap/";
        }
        if (index == 6) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "Length";
            info.namespace= "http://dalvolio.com/deliverysoap/";
        }
        if (index == 7) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "Width";
            info.namespace= "http://dalvolio.com/deliverysoap/";
        }
        if (index == 8) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "DriverNr1";
            info.namespace= "http://dalvolio.com/deliverysoap/";
        }
        if (index == 9) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "DriverNr2";
            info.namespace= "http://dalvolio.com/deliverysoap/";
        }
        if (index == 10) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "TypeNr";
            info.namespace= "http://dalvolio.com/deliverysoap/";
        }
        if (index == 11) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "TypeDescription";
            info.namespace= "http://dalvolio.com/deliverysoap/";
        }
    }


    void loadFromSoap(Object soapObject, SoapLoadContext context) {
        // A null source is ignored, so the fields keep their defaults.
        if (soapObject == null) {
            return;
        }
        // The source is kept even when it is not a SoapObject, though only a SoapObject has its
        // children read below; a source that is not an AttributeContainer throws
        // ClassCastException here.
        originalXmlSource = (AttributeContainer) soapObject;
        if (soapObject instanceof SoapObject) {
            SoapObject so = (SoapObject) soapObject;
            int cnt = so.getPropertyCount();
            // Children are read in document order; if a name appears twice, the later value
            // overwrites the earlier one.
            for(int i=0;i<cnt;i++){
                PropertyInfo info = so.getPropertyInfo(i);
                loadProperty(info, so, context);
            }
        }
    }

    /**
     * Matches the child by element name alone, without looking at its namespace; names not listed
     * here are skipped, and a null value leaves the field as it was. A value whose class is
     * exactly SoapPrimitive is converted from its text, and a value already of the field's Java
     * type is assigned directly; any other value is ignored.
     */
    protected void loadProperty(PropertyInfo info, SoapObject so, SoapLoadContext context) {
        Object obj = info.getValue();
        if (info.name.equals("IMEI")) {
            if (obj!=null){
                if (obj.getClass().equals(SoapPrimitive.class)){
                   SoapPrimitive j =(SoapPrimitive) obj;
                    IMEI = j.toString();
                }
                else if (obj instanceof String){
                    this.IMEI = (String)obj;
                }
            }
        } else

        if (info.name.equals("VehicleNr")) {
            if (obj!=null){
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive j =(SoapPrimitive) obj;
                    VehicleNr = j.toString();
                }
                else if (obj instanceof String){
                    this.VehicleNr = (String)obj;
                }
            }
        } else

        if (info.name.equals("TrailerNr")) {
            if (obj!=null){
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive j =(SoapPrimitive) obj;
                    TrailerNr = j.toString();
                }
                else if (obj instanceof String){
                    this.TrailerNr = (String)obj;
                }
            }
        } else

        if (info.name.equals("LicencePlate")) {
            if (obj!=null){
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive j =(SoapPrimitive) obj;
                    LicencePlate = j.toString();
                }
                else if (obj instanceof String){
                    this.LicencePlate = (String)obj;
                }
            }
        } else

        if (info.name.equals("EmptyWeight")) {
            if (obj!=null){
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive j =(SoapPrimitive) obj;
                    // Parses the text with Float.valueOf, so "7.5" becomes 7.5f; text that is not
                    // a number throws NumberFormatException out of the load.
                    EmptyWeight = Float.valueOf(j.toString()) ;
                }
                else if (obj instanceof Float){
                    this.EmptyWeight = (Float)obj;
                }
            }
        } else

        if (info.name.equals("Height")) {
            if (obj!=null){
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive j =(SoapPrimitive) obj;
                    // Integer.parseInt accepts only whole numbers: "250" gives 250, while "250.0"
                    // or empty text throws NumberFormatException, which propagates out of
                    // loadFromSoap.
                    Height = Integer.parseInt(j.toString());
                }
                else if (obj instanceof Integer){
                    this.Height = (Integer)obj;
                }
            }
        } else

        if (info.name.equals("Length")) {
            if (obj!=null){
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive j =(SoapPrimitive) obj;
                    Length = Integer.parseInt(j.toString());
                }
                else if (obj instanceof Integer){
                    this.Length = (Integer)obj;
                }
            }
        } else

        if (info.name.equals("Width")) {
            if (obj!=null){
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive j =(SoapPrimitive) obj;
                    Width = Integer.parseInt(j.toString());
                }
                else if (obj instanceof Integer){
                    this.Width = (Integer)obj;
                }
            }
        } else

        if (info.name.equals("DriverNr1")) {
            if (obj!=null){
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive j =(SoapPrimitive) obj;
                    DriverNr1 = j.toString();
                }
                else if (obj instanceof String){
                    this.DriverNr1 = (String)obj;
                }
            }
        } else

        if (info.name.equals("DriverNr2")) {
            if (obj!=null){
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive j =(SoapPrimitive) obj;
                    DriverNr2 = j.toString();
                }
                else if (obj instanceof String){
                    this.DriverNr2 = (String)obj;
                }
            }
        } else

        if (info.name.equals("TypeNr")) {
            if (obj!=null){
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive j =(SoapPrimitive) obj;
                    TypeNr = Integer.parseInt(j.toString());
                }
                else if (obj instanceof Integer){
                    this.TypeNr = (Integer)obj;
                }
            }
        } else

        if (info.name.equals("TypeDescription")) {
            if (obj!=null){
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive j =(SoapPrimitive) obj;
                    TypeDescription = j.toString();
                }
                else if (obj instanceof String){
                    this.TypeDescription = (String)obj;
                }
            }
        }
    }
}
