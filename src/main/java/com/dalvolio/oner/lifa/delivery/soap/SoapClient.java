/*
 * Calls one SOAP endpoint over HttpURLConnection. It writes the request envelope by hand with an
 * XmlSerializer and parses the reply with a namespace-aware XmlPullParser. Each public method
 * passes a method name and name/value pairs to call, then wraps the returned node in a result type
 * through that type's (Object, SoapLoadContext) constructor. write turns values into elements
 * recursively, and read turns the reply back into a tree of SoapObject and SoapPrimitive. A new
 * connection is opened for each call, and no state is kept apart from the url.
 */
package com.dalvolio.oner.lifa.delivery.soap;

import android.util.Xml;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * The dispatch server's SOAP 1.1 service (document style, as .NET serves it): each call posts
 * &lt;method&gt; with its parameters and reads &lt;methodResult&gt; from &lt;methodResponse&gt;.
 */
public class SoapClient {

	private static final String NAMESPACE = "http://vendor.example/deliverysoap/";
	private static final String ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	private final String url;

	public SoapClient(String url) {
		this.url = url;
	}

	/** how long a call may take, in ms */
	public static int getTimeout() {
		// Used for both the connect timeout and the read timeout, so a call can wait up to twice
		// this before it fails.
		return 30000;
	}

	public GetTourResultType getTours(String imei) throws IOException {
		return new GetTourResultType(call("getTours", "IMEI", imei), new SoapLoadContext());
	}

	public FleetActionImportResult addAction(FleetAction action) throws IOException {
		return new FleetActionImportResult(call("addAction", "action", action), new SoapLoadContext());
	}

	public ErrorReturn updateEtaStatus(String imei, String tourNr, int serialNr, long eta) throws IOException {
		// eta is written with toString, so it goes out as the decimal digits of the long, not as a
		// formatted date.
		return new ErrorReturn(call("updateEtaStatus", "IMEI", imei, "TourNr", tourNr, "SerialNr", serialNr, "ETA", eta),
				new SoapLoadContext());
	}

	/** posts the method with its parameters (name, value, name, value, ...) and returns its result */
	private Object call(String method, Object... parameters) throws IOException {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		http.setConnectTimeout(getTimeout());
		http.setReadTimeout(getTimeout());
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		// The header value is the namespace plus the method name, in double quotes.
		http.setRequestProperty("SOAPAction", "\"" + NAMESPACE + method + "\"");
		try (OutputStream out = http.getOutputStream()) {
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(out, "UTF-8");
			xml.startDocument("UTF-8", null);
			xml.setPrefix("soap", ENVELOPE);
			xml.setPrefix("xsi", XSI);
			xml.startTag(ENVELOPE, "Envelope").startTag(ENVELOPE, "Body").setPrefix("", NAMESPACE);
			xml.startTag(NAMESPACE, method);
			// Parameters are read in pairs: an odd count throws ArrayIndexOutOfBoundsException on
			// the last name.
			for (int i = 0; i < parameters.length; i += 2)
				write(xml, (String) parameters[i], parameters[i + 1]);
			xml.endTag(NAMESPACE, method).endTag(ENVELOPE, "Body").endTag(ENVELOPE, "Envelope");
			xml.endDocument();
		}
		// Status 500 is let through so that a SOAP fault body can be read; any other status of 400
		// or above fails at once.
		if (http.getResponseCode() >= 400 && http.getResponseCode() != 500)
			throw new IOException("HTTP " + http.getResponseCode() + " from " + url);
		// On a 500 response the body is read from the error stream, where the faultstring is then
		// looked for.
		try (InputStream in = http.getResponseCode() == 500 ? http.getErrorStream() : http.getInputStream()) {
			XmlPullParser xml = Xml.newPullParser();
			xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			xml.setInput(in, null);
			// Scans forward to the first <method>Result or faultstring start tag at any depth; if
			// the reply has neither, the call returns null.
			while (xml.next() != XmlPullParser.END_DOCUMENT)
				if (xml.getEventType() == XmlPullParser.START_TAG && xml.getName().equals(method + "Result"))
					return read(xml);
				else if (xml.getEventType() == XmlPullParser.START_TAG && xml.getName().equals("faultstring"))
					throw new IOException("SOAP fault: " + xml.nextText());
			return null;
		} catch (org.xmlpull.v1.XmlPullParserException e) {
			throw new IOException(e);
		}
	}

	private static void write(XmlSerializer xml, String name, Object value) throws IOException {
		// null and NullSkip both leave the element out entirely, while NullNilElement below writes
		// it empty with xsi:nil.
		if (value == SoapPrimitive.NullSkip || value == null)
			return;
		if (value instanceof List) {
			// A list writes one element of the same name for each item, so two items give two
			// sibling elements and an empty list gives none.
			for (Object item : (List<?>) value)
				write(xml, name, item);
			return;
		}
		xml.startTag(NAMESPACE, name);
		if (value == SoapPrimitive.NullNilElement) {
			xml.attribute(XSI, "nil", "true");
		} else if (value instanceof KvmSerializable) {
			KvmSerializable object = (KvmSerializable) value;
			for (int i = 0; i < object.getPropertyCount(); i++) {
				PropertyInfo info = new PropertyInfo();
				// Only the name is taken from the property info; the Hashtable argument is passed
				// as null.
				object.getPropertyInfo(i, null, info);
				write(xml, info.name, object.getProperty(i));
			}
		} else {
			xml.text(value.toString());
		}
		xml.endTag(NAMESPACE, name);
	}

	/** the element the parser stands on: a SoapObject if it has child elements, else a SoapPrimitive */
	private static Object read(XmlPullParser xml) throws IOException, org.xmlpull.v1.XmlPullParserException {
		String namespace = xml.getNamespace(), name = xml.getName();
		// The nil attribute is read before the parser moves on, because attributes are only
		// available while the parser is on the start tag.
		boolean nil = "true".equals(xml.getAttributeValue(XSI, "nil"));
		SoapObject object = null;
		StringBuilder text = new StringBuilder();
		// Stops at this element's own end tag: each nested element is consumed by the recursive
		// call, so its end tag never reaches this loop.
		while (xml.next() != XmlPullParser.END_TAG) {
			if (xml.getEventType() == XmlPullParser.START_TAG) {
				if (object == null)
					object = new SoapObject(namespace, name);
				object.addProperty(xml.getName(), read(xml));
			} else if (xml.getEventType() == XmlPullParser.TEXT) {
				text.append(xml.getText());
			}
		}
		// Once any child element is found, the collected text is dropped and the object is
		// returned.
		if (object != null)
			return object;
		// A leaf marked xsi:nil="true" gives null, while an empty leaf without that mark gives a
		// primitive with empty text.
		return nil ? null : new SoapPrimitive(namespace, name, text.toString());
	}
}
