/*
 * Static entry point for address geocoding, keeping its GeocoderListener instances in one shared
 * set and running native callback setup on each add.
 */
package de.velravik.android.mti;

import androidx.annotation.Keep;

import java.util.concurrent.CopyOnWriteArraySet;

@Keep
@SuppressWarnings({"unused", "WeakerAccess"})
public final class Geocoder
{
	private static CopyOnWriteArraySet<GeocoderListener> geocoderListeners = new CopyOnWriteArraySet<>();
	private static native void initGeocoderCallbacks();

	public static void addListener(GeocoderListener listener)
	{
		geocoderListeners.add(listener);
		initGeocoderCallbacks();
	}

	public static void removeListener(GeocoderListener listener)
	{
		geocoderListeners.remove(listener);
	}

	public static void removeAllListeners()
	{
		geocoderListeners.clear();
	}


	public static native int geocodeAddress(final String countryCode, final String regionCode, final String cityName, final String streetName, final String housenumber, final String any_string);
	// geocodeAddressResult reports only a count; each match is fetched by its number here, with
	// coordinates and address parts arriving in getGeocodedAddressResult.
	public static native int getGeocodedAddress(final int no);
}
