/*
 * Stand-in for the ksoap2-android library, which no registry here serves: only the members that
 * LiFa's SOAP types and SoapClient call, written from those callers.
 */
package org.ksoap2.serialization;

/** An element with text only. */
public class SoapPrimitive extends AttributeContainer {

    /** a property value: leave the element out */
    public static final Object NullSkip = new Object();
    /** a property value: write the element as nil */
    public static final Object NullNilElement = new Object();

    private final String namespace;
    private final String name;
    private final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
