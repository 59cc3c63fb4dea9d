package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.ApiError;

/**
 * Results for Mapviewer calls; id echoes the request id returned by the matching call.
 */
@Keep
public interface MapviewerListener
{
	/**
	 * setCenterPointResult
	 * @param id int
	 * @param result ApiError
	 */
	void setCenterPointResult(final int id, final ApiError result);
	/**
	 * setViewingHeightResult
	 * @param id int
	 * @param result ApiError
	 */
	void setViewingHeightResult(final int id, final ApiError result);
	/**
	 * setDayNightModeResult
	 * @param id int
	 * @param result ApiError
	 */
	void setDayNightModeResult(final int id, final ApiError result);
	/**
	 * showDynamicLayerResult
	 * @param id int
	 * @param result ApiError
	 */
	void showDynamicLayerResult(final int id, final ApiError result);
	/**
	 * hideLayerResult
	 * @param id int
	 * @param result ApiError
	 */
	void hideLayerResult(final int id, final ApiError result);
}
