/*
 * Receives navigation reports as plain method calls whose bodies are all empty, so a subclass
 * overrides only the reports it needs and the rest are dropped. NaviMethod numbers the reports by
 * ordinal, and fromCode turns a received code back into a constant. Because the ordinal is the
 * value carried in the broadcast, the order of the constants must not change, and a new constant
 * can only go at the end. Five methods (onAddressInfo, onRouteInfo, getDeviceIdResult,
 * destinationReached2 and startAlternativeNavigationResult) have no NaviMethod constant.
 */
package com.dalvolio.oner.lifa.delivery.shared;

/**
 * What a navigation app reports back, as DeliveryNaviBroadcastReceiver hands it on from the
 * NaviBackgroundService broadcast; every report does nothing unless a listener overrides it.
 */
public class DeliveryNaviListener {

    /** the report a broadcast carries, as its ordinal in the extra NaviMethod; 0 is none */
    public enum NaviMethod {
        /**
         * methodNone holds ordinal 0, so a code of 0 means that no report is carried; fromCode
         * returns null for it.
         */
        methodNone,
        methodAppendDestinationCoordinateResult,
        methodAppendGeocodedDestinationResult,
        methodCoiInfo,
        methodCrossingInfo,
        methodDestinationReached,
        methodGetCurrentDestinationResult,
        methodGetDestinationCoordinateCountResult,
        methodGetDestinationCoordinateResult,
        methodGetReferenceRouteFileResult,
        methodInsertGeocodedDestinationResult,
        methodMarkDestinationCoordinateAsViaPointResult,
        methodNewRouteAvailable,
        methodRemoveAllDestinationCoordinatesResult,
        methodRouteCalculated,
        methodRoutingStarted,
        methodStartNavigationResult,
        methodStartReferenceRouteResult,
        methodStartRouteFromFileResult,
        methodStartSimulationResult,
        methodStatusInfo,
        methodStopNavigationResult,
        methodFindServerResult,
        methodGetApiVersionResult,
        methodGetMapVersionResult,
        methodInfoMsg,
        methodInitResult,
        methodOnError,
        methodSendTextResult,
        methodShowAppResult,
        methodShowServerResult,
        methodStopServerResult,
        methodInsertDestinationCoordinateResult,
        methodCustomFunctionResult,
        methodOnHomeEntered,
        methodOnHomeLeft,
        methodPing,
        methodOnHomeDistUpdate,
        methodOnInterruptionStateChange,
        methodGeocodeAddressResult,
        methodGetGeocodedAddressResult,
        /**
         * The last constant, with ordinal 41, so the enum has 42 constants; a constant added after
         * it would take code 42.
         */
        methodGetMaptripVersionResult;

        public static NaviMethod fromCode(int code) {
            // The code is used as an index into values(): 0, negative codes and codes of 42 or
            // more give null, and for example code 15 gives methodRoutingStarted.
            return code > 0 && code < values().length ? values()[code] : null;
        }
    }

    /**
     * The default does nothing; a subclass overrides it to act on the append result.
     */
    public void appendDestinationCoordinateResult(int requestID, int indexWhereAppended, int returnCode) {
    }

    public void appendGeocodedDestinationResult(int requestID, int indexWhereAppended, int returnCode) {
    }

    public void coiInfo(double arg0, double arg1, String arg2, String arg3, double arg4) {
    }

    public void crossingInfo(double arg0, double arg1, String arg2, String arg3, String arg4, double arg5) {
    }

    public void destinationReached(int arg0, long arg1) {
    }

    public void getCurrentDestinationResult(int requestID, int returnCode, int index) {
    }

    public void getDestinationCoordinateCountResult(int requestID, int returnCode, int count) {
    }

    public void getDestinationCoordinateResult(int requestID, int returnCode, double latitude, double longitude) {
    }

    public void getReferenceRouteFileResult(int requestID, String referenceRouteFile, int returnCode) {
    }

    public void insertGeocodedDestinationResult(int requestID, int returnCode) {
    }

    public void markDestinationCoordinateAsViaPointResult(int requestID, int returnCode) {
    }

    /**
     * Carries no data: the call itself is the report.
     */
    public void newRouteAvailable() {
    }

    public void removeAllDestinationCoordinatesResult(int requestID, int returnCode) {
    }

    /**
     * Carries no data, like newRouteAvailable; only a subclass gives it an effect.
     */
    public void routeCalculated() {
    }

    public void routingStarted() {
    }

    public void startNavigationResult(int arg0, int arg1) {
    }

    public void startReferenceRouteResult(int requestID, int returnCode) {
    }

    public void startRouteFromFileResult(int requestID, int returnCode) {
    }

    public void startSimulationResult(int requestID, int returnCode) {
    }

    public void statusInfo(double latitude, double longitude, double metersToDestination, double remainingTimeInSeconds) {
    }

    public void stopNavigationResult(int requestID, int returnCode) {
    }

    public void findServerResult(int requestID, int returnCode) {
    }

    public void getApiVersionResult(int requestID, String apiVersion, int returnCode) {
    }

    public void getMapVersionResult(int requestID, String version, int returnCode) {
    }

    public void infoMsg(int messageType, int param) {
    }

    public void initResult(int requestID, int returnCode) {
    }

    public void onError(int requestID, String label, int returnCode) {
    }

    public void sendTextResult(int requestID, int returnCode) {
    }

    public void showAppResult(int requestID, int returnCode) {
    }

    public void showServerResult(int requestID, int returnCode) {
    }

    public void stopServerResult(int requestID, int returnCode) {
    }

    public void insertDestinationCoordinateResult(int requestID, int returnCode) {
    }

    public void customFunctionResult(int requestID, String function, String arg2, int returnCode) {
    }

    public void onHomeEntered(long arg0) {
    }

    public void onHomeLeft(long arg0) {
    }

    /**
     * Carries no data; it is the report for methodPing.
     */
    public void ping() {
    }

    public void onHomeDistUpdate(double arg0, double arg1, long arg2) {
    }

    public void onInterruptionStateChange(String arg0) {
    }

    public void geocodeAddressResult(int requestID, int numberOfResults, int returnCode) {
    }

    /**
     * The address comes back as separate strings, one for each part, together with the coordinate.
     */
    public void getGeocodedAddressResult(int requestID, int returnCode, double latitude, double longitude, String country, String city, String district, String ZIPCode, String streetName, String houseNumber) {
    }

    /**
     * No NaviMethod constant names this report, so fromCode can never return a code for it.
     */
    public void onAddressInfo(double latitude, double longitude, String streetname, String zipcode, String city, double SpeedInMeterPerSec) {
    }

    /**
     * Like onAddressInfo, this report has no NaviMethod constant.
     */
    public void onRouteInfo(double latitude, double longitude, String turnOnDirection, String distanceToTurnMajor, double SpeedInMeterPerSec) {
    }

    public void getMaptripVersionResult(int requestID, String version, int returnCode) {
    }

    public void getDeviceIdResult(int requestID, String deviceID, int returnCode) {
    }

    /**
     * Takes the same kinds of arguments as destinationReached (an int and a long) but has no
     * NaviMethod constant of its own.
     */
    public void destinationReached2(int requestID, long leftTimeInSecondsAtArrival) {
    }

    public void startAlternativeNavigationResult(int requestID, int returnCode) {
    }
}
