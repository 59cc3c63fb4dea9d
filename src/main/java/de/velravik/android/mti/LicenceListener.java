package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.ApiError;

import java.util.Date;

/**
 * Results for Licence calls. checkSuccess and result are separate values, so a call can succeed
 * while the check itself fails.
 */
@Keep
public interface LicenceListener
{
	/**
	 * checkMaptripLicenceResult
	 * @param id int
	 * @param checkSuccess boolean
	 * @param result ApiError
	 */
	void checkMaptripLicenceResult(final int id, final boolean checkSuccess, final ApiError result);
	/**
	 * getExpiryDateResult
	 * @param id int
	 * @param expiryDate Date
	 * @param result ApiError
	 */
	void getExpiryDateResult(final int id, final Date expiryDate, final ApiError result);
	/**
	 * getDeviceIDResult
	 * @param id int
	 * @param deviceID String
	 * @param result ApiError
	 */
	void getDeviceIDResult(final int id, final String deviceID, final ApiError result);
	/**
	 * setDeviceNameResult
	 * @param id int
	 * @param result ApiError
	 */
	void setDeviceNameResult(final int id, final ApiError result);
}
