/*
 * Stand-in for the ksoap2-android library, which no registry here serves: only the members that
 * LiFa's SOAP types and SoapClient call, written from those callers.
 */
package org.ksoap2.serialization;

/** A property's name, namespace, type and value. */
public class PropertyInfo {

    public static final Class<?> STRING_CLASS = String.class;
    public static final Class<?> LONG_CLASS = Long.class;
    public static final Class<?> INTEGER_CLASS = Integer.class;
    public static final Class<?> BOOLEAN_CLASS = Boolean.class;

    public String name;
    public String namespace;
    public Object type;
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
