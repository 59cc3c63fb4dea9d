/*
 * Turns navigation broadcasts into calls on a single DeliveryNaviListener. Each Intent carries an
 * int extra "NaviMethod", which is mapped through DeliveryNaviListener.NaviMethod.fromCode to
 * choose which callback to run. The callback's arguments are unpacked from named extras. A missing
 * extra falls back to a default: -1 for most ints and for the destination time, 0 for home times
 * and distances, 0.0 for coordinates, and null for strings. Every non-null Intent stamps
 * lastReceivedTime, and any exception thrown while dispatching is logged rather than escaping
 * onReceive.
 */
package com.dalvolio.oner.lifa.delivery.shared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Date;

public class DeliveryNaviBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Fixed for the receiver's lifetime and never null, because the constructor rejects null;
	 * every dispatched event goes here.
	 */
	private final DeliveryNaviListener listener;

    /**
     * Updated on every non-null Intent, including ones later rejected for having no valid method
     * code.
     */
    private Date lastReceivedTime;

	/**
	 * Rejecting null here lets onReceive call the listener without checking it each time.
	 */
	public DeliveryNaviBroadcastReceiver(DeliveryNaviListener l) {
        if(l == null)
            throw new IllegalArgumentException("A DeliveryNaviListener must be provided (was null)");
        listener = l;
    }
	
	@Override
    public void onReceive(Context context, Intent intent) {
        // A null Intent is ignored completely, and the timestamp is not updated.
        if (intent != null) {

            // Stamped before the method code is checked, so it records arrival rather than
            // successful dispatch.
            lastReceivedTime = new Date();

            // An Intent without the extra yields -1, and any code below 1 (for example 0 or -1) is
            // logged and dropped before fromCode is called.
            int naviMethodCode = intent.getIntExtra("NaviMethod", -1);
            if (naviMethodCode < 1) {
                Log.e("w4f2:MaptripReceiver", "w4f2:MaptripReceiver onReceive: no method specified!");
                return;
            }
            DeliveryNaviListener.NaviMethod naviMethod = DeliveryNaviListener.NaviMethod.fromCode(naviMethodCode);

            // Wraps the whole dispatch, so an exception thrown by a listener callback is caught
            // and logged with the method name. If fromCode returned null, the enum switch would
            // throw NullPointerException, and that would be caught and logged here as well.
            try {
                // Enum constants without a case here are silently ignored.
                switch (naviMethod) {
                    case methodAppendDestinationCoordinateResult:
                        // Result callbacks pass back the requestID so the listener can match the
                        // reply to its request; a missing requestID or returnCode arrives as -1.
                        listener.appendDestinationCoordinateResult(intent.getIntExtra("requestID", -1),
                                intent.getIntExtra("indexWhereAppended", -1),
                                intent.getIntExtra("returnCode", -1));
                        break;
                    case methodAppendGeocodedDestinationResult:
                        listener.appendGeocodedDestinationResult(intent.getIntExtra("requestID", -1),
                                intent.getIntExtra("indexWhereAppended", -1),
                                intent.getIntExtra("returnCode", -1));

                        break;
                    // Missing coordinates default to 0.0, so the listener cannot tell them apart
                    // from a real position at latitude 0, longitude 0.
                    case methodCoiInfo:
                        listener.coiInfo(intent.getDoubleExtra("latitude", 0.0),
                                intent.getDoubleExtra("longitude", 0.0),
                                intent.getStringExtra("currentStreetName"),
                                intent.getStringExtra("nextStreetName"),
                                intent.getDoubleExtra("meterToPoint", 0.0));
                        break;
                    // Same extras as coiInfo plus "nextManeuver", passed before the distance.
                    case methodCrossingInfo:
                        listener.crossingInfo(intent.getDoubleExtra("latitude", 0.0),
                                intent.getDoubleExtra("longitude", 0.0),
                                intent.getStringExtra("currentStreetName"),
                                intent.getStringExtra("nextStreetName"),
                                intent.getStringExtra("nextManeuver"),
                                intent.getDoubleExtra("meterToPoint", 0.0));
                        break;
                    // The time defaults to -1 here, while the home enter and leave events below
                    // default their time to 0.
                    case methodDestinationReached:
                        listener.destinationReached(intent.getIntExtra("requestID", -1),
                                intent.getLongExtra("time", -1));
                        break;
                    case methodGetCurrentDestinationResult:
                        listener.getCurrentDestinationResult(intent.getIntExtra("requestID", -1),
                                intent.getIntExtra("returnCode", -1),
                                intent.getIntExtra("index", -1));
                        break;
                    case methodGetDestinationCoordinateCountResult:
                        listener.getDestinationCoordinateCountResult(intent.getIntExtra("requestID", -1),
                                intent.getIntExtra("returnCode", -1),
                                intent.getIntExtra("count", -1));

                        break;
                    case methodGetDestinationCoordinateResult:
                        listener.getDestinationCoordinateResult(intent.getIntExtra("requestID", -1),
                                intent.getIntExtra("returnCode", -1),
                                intent.getDoubleExtra("latitude", 0.0),
                                intent.getDoubleExtra("longitude", 0.0));
                        break;
                    // Argument order differs between callbacks: here the string comes before
                    // returnCode, while elsewhere returnCode comes before the data. Each call must
                    // follow the listener's own signature.
                    case methodGetReferenceRouteFileResult:
                        listener.getReferenceRouteFileResult(intent.getIntExtra("requestID", -1),
                                intent.getStringExtra("routeFile"),
                                intent.getIntExtra("returnCode", -1));
                        break;
                    case methodInsertGeocodedDestinationResult:
                        listener.insertGeocodedDestinationResult(intent.getIntExtra("requestID", -1),
                                intent.getIntExtra("returnCode", -1));
                        break;
                    case methodMarkDestinationCoordinateAsViaPointResult:
                        listener.markDestinationCoordinateAsViaPointResult(intent.getIntExtra("requestID", -1),
                                intent.getIntExtra("returnCode", -1));
                        break;
                    // Pure notifications with no payload; the Intent's extras are not read.
                    case methodNewRouteAvailable:
                        listener.newRouteAvailable();
                        break;
                    case methodRemoveAllDestinationCoordinatesResult:
                        listener.removeAllDestinationCoordinatesResult(intent.getIntExtra("requestID", -1),
                                intent.getIntExtra("returnCode", -1));
                        break;
                    case methodRouteCalculated:
                        listener.routeCalculated();
                        break;
                    case methodRoutingStarted:
                        listener.routingStarted();
                        break;
                    case methodStartNavigationResult:
                        listener.startNavigationResult(intent.getIntExtra("requestID", -1),
                                intent.getIntExtra("returnCode", -1));
                        break;
                    case methodStartReferenceRouteResult:
                        listener.startReferenceRouteResult(intent.getIntExtra("requestID", -1),
                                intent.getIntExtra("returnCode", -1));
                        break;
                    case methodStartRouteFromFileResult:
                        listener.startRouteFromFileResult(intent.getIntExtra("requestID", -1),
                                intent.getIntExtra("returnCode", -1));
                        break;
                    case methodStartSimulationResult:
                        listener.startSimulationResult(intent.getIntExtra("requestID", -1),
                                intent.getIntExtra("returnCode", -1));
                        break;
                    // The only case that also writes a log line on every receipt, at warning
                    // level.
                    case methodStatusInfo:
                        listener.statusInfo(intent.getDoubleExtra("latitude", 0.0),
                                intent.getDoubleExtra("longitude", 0.0),
                                intent.getDoubleExtra("metersToDestination", 0.0),
                                intent.getDoubleExtra("remainingTimeInSeconds", 0.0));
                        Log.w("w4f2:MaptripReceiver", "w4f2:MaptripReceiver onReceive statusInfo");
                        break;
                    case methodStopNavigationResult:
                        listener.stopNavigationResult(intent.getIntExtra("requestID", -1),
                                intent.getIntExtra("returnCode", -1));
                        break;

                    case methodFindServerResult:
                        listener.findServerResult(intent.getIntExtra("requestID", -1),
                                intent.getIntExtra("returnCode", -1));
                        break;
                    case methodGetApiVersionResult:
                        listener.getApiVersionResult(intent.getIntExtra("requestID", -1),
                                intent.getStringExtra("version"),
                                intent.getIntExtra("returnCode", -1));
                        break;
                    case methodGetMapVersionResult:
                        listener.getMapVersionResult(intent.getIntExtra("requestID", -1),
                                intent.getStringExtra("version"),
                                intent.getIntExtra("returnCode", -1));
                        break;
                    case methodInfoMsg:
                        // Both values default to -1 when absent.
                        listener.infoMsg(intent.getIntExtra("messageType", -1), intent.getIntExtra("param", -1));
                        break;
                    case methodInitResult:
                        listener.initResult(intent.getIntExtra("requestID", -1),
                                intent.getIntExtra("returnCode", -1));
                        break;
                    case methodOnError:
                        // Also carries the failing command name as a string, which is null if
                        // absent.
                        listener.onError(intent.getIntExtra("requestID", -1),
                                intent.getStringExtra("command"),
                                intent.getIntExtra("returnCode", -1));
                        break;
                    case methodSendTextResult:
                        listener.sendTextResult(intent.getIntExtra("requestID", -1),
                                intent.getIntExtra("returnCode", -1));
                        break;
                    case methodShowAppResult:
                        listener.showAppResult(intent.getIntExtra("requestID", -1),
                                intent.getIntExtra("returnCode", -1));
                        break;
                    case methodShowServerResult:
                        listener.showServerResult(intent.getIntExtra("requestID", -1),
                                intent.getIntExtra("returnCode", -1));
                        break;
                    case methodStopServerResult:
                        listener.stopServerResult(intent.getIntExtra("requestID", -1),
                                intent.getIntExtra("returnCode", -1));
                        break;
                    case methodInsertDestinationCoordinateResult:
                        listener.insertDestinationCoordinateResult(intent.getIntExtra("requestID", -1),
                                intent.getIntExtra("returnCode", -1));
                        break;
                    case methodCustomFunctionResult:
                        listener.customFunctionResult(intent.getIntExtra("requestID", -1),
                                intent.getStringExtra("arg1"),
                                intent.getStringExtra("arg2"),
                                intent.getIntExtra("returnCode", -1));
                        break;
                    case methodOnHomeEntered:
                        // A missing time arrives as 0.
                        listener.onHomeEntered(intent.getLongExtra("time", 0));
                        break;
                    case methodOnHomeLeft:
                        listener.onHomeLeft(intent.getLongExtra("time", 0));
                        break;
                    case methodPing:
                        listener.ping();
                        break;

                    case methodOnHomeDistUpdate:
                        // Distance and accuracy default to 0 when absent, as does the time.
                        listener.onHomeDistUpdate(intent.getDoubleExtra("dist", 0),
                                intent.getDoubleExtra("accuracy", 0),
                                intent.getLongExtra("time", 0));
                        break;

                    case methodOnInterruptionStateChange:
                        // The state is passed as a raw string, which is null if the extra is
                        // missing.
                        listener.onInterruptionStateChange(intent.getStringExtra("state"));
                        break;

                    case methodGeocodeAddressResult:
                        // The result count defaults to 0 rather than -1, so a missing count reads
                        // as no results.
                        listener.geocodeAddressResult(intent.getIntExtra("requestID", -1),
                                intent.getIntExtra("numberOfResults", 0),
                                intent.getIntExtra("returnCode", -1));
                        break;
                    case methodGetGeocodedAddressResult:
                        // Each address part is a separate string extra, and any missing part is
                        // passed as null.
                        listener.getGeocodedAddressResult(intent.getIntExtra("requestID", -1),
                                intent.getIntExtra("returnCode", -1),
                                intent.getDoubleExtra("latitude", 0.0),
                                intent.getDoubleExtra("longitude", 0.0),
                                intent.getStringExtra("country"),
                                intent.getStringExtra("city"),
                                intent.getStringExtra("district"),
                                intent.getStringExtra("zipCode"),
                                intent.getStringExtra("street"),
                                intent.getStringExtra("houseNr"));
                        break;
                }
            } catch (Throwable ex) {
                // The enum value is turned into text by string concatenation, which prints "null"
                // if fromCode returned null.
                Log.e("w4f2:MaptripReceiver", "w4f2:MaptripReceiver error in DeliveryNaviBroadcastreceiver: computing message = " + naviMethod + ". Error = " + ex.getMessage());
            }
        }
	}
}
