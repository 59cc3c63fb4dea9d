package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.ApiError;

/**
 * Results for Sound calls, matched by request id.
 */
@Keep
public interface SoundListener
{
	/**
	 * speakTtsPhraseResult
	 * @param id int
	 * @param result ApiError
	 */
	void speakTtsPhraseResult(final int id, final ApiError result);
	/**
	 * setMutingModeResult
	 * @param id int
	 * @param result ApiError
	 */
	void setMutingModeResult(final int id, final ApiError result);
}
