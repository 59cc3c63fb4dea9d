package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.ApiError;
import de.velravik.android.mti.enums.GpsMsgType;

/**
 * Callbacks for GPS data and NMEA recording; kept by name for native lookup. onGps is a push event
 * without a request id, and its date and time arrive as separate int fields.
 */
@Keep
public interface GPSListener
{
	/**
	 * onGps
	 * @param posLat double
	 * @param posLon double
	 * @param posAlt double
	 * @param speed double
	 * @param course double
	 * @param horAccuracy double
	 * @param verAccuracy double
	 * @param type GpsMsgType
	 * @param year int
	 * @param month int
	 * @param day int
	 * @param hour int
	 * @param min int
	 * @param sec int
	 * @param satelliteCount int
	 */
	void onGps(final double posLat, final double posLon, final double posAlt, final double speed, final double course, final double horAccuracy, final double verAccuracy, final GpsMsgType type, final int year, final int month, final int day, final int hour, final int min, final int sec, final int satelliteCount);

	/**
	 * sendGpsDataResult
	 * @param id int
	 * @param result ApiError
	 */
	void sendGpsDataResult(final int id, final ApiError result);
	/**
	 * appendGpsSignalToNmeaFileResult
	 * @param id int
	 * @param result ApiError
	 */
	void appendGpsSignalToNmeaFileResult(final int id, final ApiError result);
	/**
	 * startCreatingNmeaFileResult
	 * @param id int
	 * @param result ApiError
	 */
	void startCreatingNmeaFileResult(final int id, final ApiError result);
	/**
	 * stopCreatingNmeaFileResult
	 * @param id int
	 * @param result ApiError
	 */
	void stopCreatingNmeaFileResult(final int id, final ApiError result);
	/**
	 * setOdometryResult
	 * @param id int
	 * @param result ApiError
	 */
	void setOdometryResult(final int id, final ApiError result);
	/**
	 * setGpsModeSendToServerResult
	 * @param id int
	 * @param result ApiError
	 */
	void setGpsModeSendToServerResult(final int id, final ApiError result);
}
