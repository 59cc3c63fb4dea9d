package com.dalvolio.oner.lifa.delivery.soap;

import org.ksoap2.serialization.SoapPrimitive;

/**
 * Builds the SOAP types from the nodes read, each through its (Object, SoapLoadContext)
 * constructor; null and nil nodes give null.
 */
public class SoapLoadContext {

    public Object convert(Object soapValue, Class<?> type, boolean nothing) {
        return createObject(soapValue, type, nothing);
    }

    public Object createObject(Object soapValue, Class<?> type, boolean nothing) {
        // A missing node or a primitive without text gives null.
        if (soapValue == null || soapValue instanceof SoapPrimitive && soapValue.toString() == null)
            return null;
        try {
            // The type needs a public (Object, SoapLoadContext) constructor; otherwise
            // IllegalArgumentException.
            return type.getConstructor(Object.class, SoapLoadContext.class).newInstance(soapValue, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot build " + type.getSimpleName(), e);
        }
    }
}
