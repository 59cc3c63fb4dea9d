package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.ApiError;

/**
 * Callbacks for Navigation. statusInfo, coiInfo, crossingInfo, routingStarted, newRouteAvailable,
 * routeCalculated and destinationReached are push events with no request id. The rest echo the id
 * returned by the Navigation call.
 */
@Keep
public interface NavigationListener
{
	/**
	 * statusInfo
	 * @param posLat double
	 * @param posLon double
	 * @param speed double
	 * @param distance double
	 */
	void statusInfo(final double posLat, final double posLon, final double speed, final double distance);
	/**
	 * coiInfo
	 * @param coi_pos_lat double
	 * @param coi_pos_lon double
	 * @param imgUrl String
	 * @param txt String
	 * @param distance double
	 */
	void coiInfo(final double coi_pos_lat, final double coi_pos_lon, final String imgUrl, final String txt, final double distance);
	/**
	 * crossingInfo
	 * @param cri_pos_lat double
	 * @param cri_pos_lon double
	 * @param nextRoadname String
	 * @param imgUrl String
	 * @param txt String
	 * @param distance double
	 */
	void crossingInfo(final double cri_pos_lat, final double cri_pos_lon, final String nextRoadname, final String imgUrl, final String txt, final double distance);
	/**
	 * routingStarted
	 */
	void routingStarted();
	/**
	 * newRouteAvailable
	 */
	void newRouteAvailable();
	/**
	 * routeCalculated
	 */
	void routeCalculated();
	/**
	 * destinationReached
	 * @param destinationIndex int
	 */
	void destinationReached(final int destinationIndex);

	/**
	 * appendDestinationAddressResult
	 * @param id int
	 * @param destinationCount int
	 * @param result ApiError
	 */
	void appendDestinationAddressResult(final int id, final int destinationCount, final ApiError result);
	/**
	 * insertDestinationAddressResult
	 * @param id int
	 * @param result ApiError
	 */
	void insertDestinationAddressResult(final int id, final ApiError result);
	/**
	 * appendGeocodedDestinationResult
	 * @param id int
	 * @param destinationCount int
	 * @param result ApiError
	 */
	void appendGeocodedDestinationResult(final int id, final int destinationCount, final ApiError result);
	/**
	 * insertGeocodedDestinationResult
	 * @param id int
	 * @param result ApiError
	 */
	void insertGeocodedDestinationResult(final int id, final ApiError result);
	/**
	 * appendDestinationCoordinateResult
	 * @param id int
	 * @param destinationCount int
	 * @param result ApiError
	 */
	void appendDestinationCoordinateResult(final int id, final int destinationCount, final ApiError result);
	/**
	 * insertDestinationCoordinateResult
	 * @param id int
	 * @param result ApiError
	 */
	void insertDestinationCoordinateResult(final int id, final ApiError result);
	/**
	 * markDestinationCoordinateAsViaPointResult
	 * @param id int
	 * @param result ApiError
	 */
	void markDestinationCoordinateAsViaPointResult(final int id, final ApiError result);
	/**
	 * calculateRoutesResult
	 * @param id int
	 * @param result ApiError
	 */
	void calculateRoutesResult(final int id, final ApiError result);
	/**
	 * skipNextDestinationResult
	 * @param id int
	 * @param result ApiError
	 */
	void skipNextDestinationResult(final int id, final ApiError result);
	/**
	 * startRouteFromFileResult
	 * @param id int
	 * @param result ApiError
	 */
	void startRouteFromFileResult(final int id, final ApiError result);
	/**
	 * stopNavigationResult
	 * @param id int
	 * @param result ApiError
	 */
	void stopNavigationResult(final int id, final ApiError result);
	/**
	 * startTourResult
	 * @param id int
	 * @param result ApiError
	 */
	void startTourResult(final int id, final ApiError result);
	/**
	 * startNavigationResult
	 * @param id int
	 * @param result ApiError
	 */
	void startNavigationResult(final int id, final ApiError result);
	/**
	 * startAlternativeNavigationResult
	 * @param id int
	 * @param result ApiError
	 */
	void startAlternativeNavigationResult(final int id, final ApiError result);
	/**
	 * startReferenceRouteResult
	 * @param id int
	 * @param result ApiError
	 */
	void startReferenceRouteResult(final int id, final ApiError result);
	/**
	 * startSimulationResult
	 * @param id int
	 * @param result ApiError
	 */
	void startSimulationResult(final int id, final ApiError result);
	/**
	 * getCurrentDestinationResult
	 * @param id int
	 * @param result ApiError
	 * @param destinationIndex int
	 */
	void getCurrentDestinationResult(final int id, final ApiError result, final int destinationIndex);
	/**
	 * getDestinationCoordinateResult
	 * @param id int
	 * @param result ApiError
	 * @param pos_lat double
	 * @param pos_lon double
	 */
	void getDestinationCoordinateResult(final int id, final ApiError result, final double pos_lat, final double pos_lon);
	/**
	 * getDestinationCoordinateCountResult
	 * @param id int
	 * @param result ApiError
	 * @param destinationCount int
	 */
	void getDestinationCoordinateCountResult(final int id, final ApiError result, final int destinationCount);
	/**
	 * removeAllDestinationCoordinatesResult
	 * @param id int
	 * @param result ApiError
	 */
	void removeAllDestinationCoordinatesResult(final int id, final ApiError result);
	/**
	 * getReferenceRouteFileResult
	 * @param id int
	 * @param filename String
	 * @param result ApiError
	 */
	void getReferenceRouteFileResult(final int id, final String filename, final ApiError result);
	/**
	 * navigateWithGuiGeocodingResult
	 * @param id int
	 * @param result ApiError
	 */
	void navigateWithGuiGeocodingResult(final int id, final ApiError result);
	/**
	 * setAsReferenceRouteResult
	 * @param id int
	 * @param result ApiError
	 */
	void setAsReferenceRouteResult(final int id, final ApiError result);
	/**
	 * setRoutingModeHybridResult
	 * @param id int
	 * @param result ApiError
	 */
	void setRoutingModeHybridResult(final int id, final ApiError result);
	/**
	 * getEmergencyRoutingEnabledResult
	 * @param id int
	 * @param result ApiError
	 * @param emergency boolean
	 * @param hybrid_status boolean
	 * @param routing_status int
	 */
	void getEmergencyRoutingEnabledResult(final int id, final ApiError result, final boolean emergency, final boolean hybrid_status, final int routing_status);
	/**
	 * setEmergencyRoutingEnabledResult
	 * @param id int
	 * @param result ApiError
	 */
	void setEmergencyRoutingEnabledResult(final int id, final ApiError result);
	/**
	 * getEmergencyRouteRadiusResult
	 * @param id int
	 * @param result ApiError
	 * @param emergny_schapes_radius_cm int
	 */
	void getEmergencyRouteRadiusResult(final int id, final ApiError result, final int emergny_schapes_radius_cm);
	/**
	 * setEmergencyRouteRadiusResult
	 * @param id int
	 * @param result ApiError
	 */
	void setEmergencyRouteRadiusResult(final int id, final ApiError result);
	/**
	 * syncWithActiveNavigationResult
	 * @param id int
	 * @param result ApiError
	 */
	void syncWithActiveNavigationResult(final int id, final ApiError result);
}
