package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.ApiError;

/**
 * The result for OpenLR.triggerUpdate; id matches the returned request id.
 */
@Keep
public interface OpenLRListener
{
	/**
	 * triggerUpdateResult
	 * @param id int
	 * @param result ApiError
	 */
	void triggerUpdateResult(final int id, final ApiError result);
}
