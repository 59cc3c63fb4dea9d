package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.ApiError;

/**
 * Results for Geocoder calls. Unlike most listeners, getGeocodedAddressResult passes result before
 * the address fields.
 */
@Keep
public interface GeocoderListener
{
	/**
	 * geocodeAddressResult
	 * @param id int
	 * @param count int
	 * @param result ApiError
	 */
	void geocodeAddressResult(final int id, final int count, final ApiError result);
	/**
	 * getGeocodedAddressResult
	 * @param id int
	 * @param result ApiError
	 * @param latitude double
	 * @param longitude double
	 * @param street String
	 * @param housenumber String
	 * @param zipCode String
	 * @param city String
	 * @param state String
	 * @param country String
	 */
	void getGeocodedAddressResult(final int id, final ApiError result, final double latitude, final double longitude, final String street, final String housenumber, final String zipCode, final String city, final String state, final String country);
}
