package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.ApiError;
import de.velravik.android.mti.enums.FmrState;

/**
 * Callbacks for FollowMeRoute; id echoes the request id returned by the matching FollowMeRoute
 * call.
 */
@Keep
public interface FollowMeRouteListener
{
	/**
	 * onFollowMeStateChanged
	 * @param state FmrState
	 */
	void onFollowMeStateChanged(final FmrState state);
	/**
	 * onFollowMeEvent
	 * @param stationNo int
	 * @param comment String
	 */
	void onFollowMeEvent(final int stationNo, final String comment);

	/**
	 * startFollowGpsPathResult
	 * @param id int
	 * @param result ApiError
	 */
	void startFollowGpsPathResult(final int id, final ApiError result);
	/**
	 * stopFollowGpsPathResult
	 * @param id int
	 * @param result ApiError
	 */
	void stopFollowGpsPathResult(final int id, final ApiError result);
	/**
	 * getFollowMeRoutesResult
	 * @param id int
	 * @param count int
	 * @param result ApiError
	 */
	void getFollowMeRoutesResult(final int id, final int count, final ApiError result);
	/**
	 * getFollowMeRouteAtResult
	 * @param id int
	 * @param index int
	 * @param filename String
	 * @param comment String
	 * @param result ApiError
	 */
	void getFollowMeRouteAtResult(final int id, final int index, final String filename, final String comment, final ApiError result);
	/**
	 * getFollowMeRouteFileResult
	 * @param id int
	 * @param filename String
	 * @param result ApiError
	 */
	void getFollowMeRouteFileResult(final int id, final String filename, final ApiError result);
	/**
	 * startFollowMeSimulationResult
	 * @param id int
	 * @param result ApiError
	 */
	void startFollowMeSimulationResult(final int id, final ApiError result);
	/**
	 * pauseFollowGpsPathResult
	 * @param id int
	 * @param result ApiError
	 */
	void pauseFollowGpsPathResult(final int id, final ApiError result);
	/**
	 * continueFollowGpsPathResult
	 * @param id int
	 * @param result ApiError
	 */
	void continueFollowGpsPathResult(final int id, final ApiError result);
	/**
	 * isFollowMeRoutePausedResult
	 * @param id int
	 * @param paused boolean
	 * @param result ApiError
	 */
	void isFollowMeRoutePausedResult(final int id, final boolean paused, final ApiError result);
	/**
	 * followMeStartAtResult
	 * @param id int
	 * @param result ApiError
	 */
	void followMeStartAtResult(final int id, final ApiError result);
	/**
	 * getFollowMeEventsResult
	 * @param id int
	 * @param count int
	 * @param result ApiError
	 */
	void getFollowMeEventsResult(final int id, final int count, final ApiError result);
	/**
	 * getFollowMeEventAtResult
	 * @param id int
	 * @param no int
	 * @param pos_lat double
	 * @param pos_lon double
	 * @param pos_alt double
	 * @param label String
	 * @param result ApiError
	 */
	void getFollowMeEventAtResult(final int id, final int no, final double pos_lat, final double pos_lon, final double pos_alt, final String label, final ApiError result);
	/**
	 * addFollowMeEventToRecordResult
	 * @param id int
	 * @param result ApiError
	 */
	void addFollowMeEventToRecordResult(final int id, final ApiError result);
	/**
	 * setStopModeResult
	 * @param id int
	 * @param result ApiError
	 */
	void setStopModeResult(final int id, final ApiError result);
	/**
	 * routeRecordingStarted
	 */
	void routeRecordingStarted();
	/**
	 * routeRecordingStopped
	 * @param filename String
	 */
	void routeRecordingStopped(final String filename);
}
