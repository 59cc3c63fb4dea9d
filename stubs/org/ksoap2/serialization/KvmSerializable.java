/*
 * Stand-in for the ksoap2-android library, which no registry here serves: only the members that
 * LiFa's SOAP types and SoapClient call, written from those callers.
 */
package org.ksoap2.serialization;

import java.util.Hashtable;

/** A type that lists its properties, in the order they are written. */
public interface KvmSerializable {

    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
