package com.dalvolio.oner.lifa.delivery.soap;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates on the wire: xsd:dateTime in local time, yyyy-MM-dd'T'HH:mm:ss; when read, fractions of a
 * second and a zone after that are passed over.
 */
public class SoapDateFormat {

    public static DateFormat getFormat() {
        // A new instance each call, as SimpleDateFormat must not be shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    }

    public static DateFormat getDateFormat() {
        return getFormat();
    }

    public static Date parse(String text) {
        try {
            // The first 19 characters are the whole pattern. A trailing ".123+01:00" is cut off,
            // so the time is read in the device's zone.
            return getFormat().parse(text.length() > 19 ? text.substring(0, 19) : text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a SOAP date: " + text, e);
        }
    }

    public static Date parseDate(String text) {
        return parse(text);
    }
}
