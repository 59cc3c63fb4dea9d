/*
 * Stand-in for the ksoap2-android library, which no registry here serves: only the members that
 * LiFa's SOAP types and SoapClient call, written from those callers.
 */
package org.ksoap2.serialization;

/** The base of SOAP nodes and of the types written to them. */
public class AttributeContainer {
}
