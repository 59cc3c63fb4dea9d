/*
 * Stand-in for the ksoap2-android library, which no registry here serves: only the members that
 * LiFa's SOAP types and SoapClient call, written from those callers.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/** An element with child elements: its properties, in document order. */
public class SoapObject extends AttributeContainer {

    private final String namespace;
    private final String name;
    private final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.name = name;
        info.setValue(value);
        properties.add(info);
        return this;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public PropertyInfo getPropertyInfo(int index) {
        return properties.get(index);
    }

    /** the first child of that name, or null */
    public Object getProperty(String name) {
        for (PropertyInfo info : properties)
            if (info.name.equals(name))
                return info.getValue();
        // A name that no child has gives null in this stub; ksoap2 throws a RuntimeException
        // instead.
        return null;
    }
}
