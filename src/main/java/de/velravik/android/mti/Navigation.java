/*
 * Static entry point for route planning and guidance. Destinations are built up with the append
 * and insert methods, by full address, by coordinate or by a geocoding index, while other calls
 * calculate routes, start guidance, a tour, a simulation or a reference route, and read back
 * destinations and route figures. Each native call returns an int, and the answer comes through
 * the NavigationListener method of matching name, which carries an int id; that listener also
 * receives unsolicited updates such as status and crossing info.
 */
package de.velravik.android.mti;

import androidx.annotation.Keep;

import java.util.concurrent.CopyOnWriteArraySet;

@Keep
@SuppressWarnings({"unused", "WeakerAccess"})
public final class Navigation
{
	private static CopyOnWriteArraySet<NavigationListener> navigationListeners = new CopyOnWriteArraySet<>();
	private static native void initNavigationCallbacks();

	// Every add, even of a listener already in the set, calls the native callback setup again.
	public static void addListener(NavigationListener listener)
	{
		navigationListeners.add(listener);
		initNavigationCallbacks();
	}

	public static void removeListener(NavigationListener listener)
	{
		// Removing listeners leaves the native callback setup in place.
		navigationListeners.remove(listener);
	}

	public static void removeAllListeners()
	{
		navigationListeners.clear();
	}


	// The append callbacks report the new destination count, while the insert callbacks return
	// only the ApiError.
	public static native int appendDestinationAddress(final double latitude, final double longitude, final String street, final String streetNo, final String zip, final String city, final String state, final String country, final String name);
	public static native int insertDestinationAddress(final int index, final double latitude, final double longitude, final String street, final String streetNo, final String zip, final String city, final String state, final String country, final String name);
	public static native int appendGeocodedDestination(final int geocodeIndex);
	public static native int insertGeocodedDestination(final int index, final int geocodeIndex);
	public static native int appendDestinationCoordinate(final double latitude, final double longitude);
	public static native int insertDestinationCoordinate(final int index, final double latitude, final double longitude);
	public static native int markDestinationCoordinateAsViaPoint(final int index, final int viaIndex);
	public static native int calculateRoutes();
	public static native int skipNextDestination();
	public static native int startRouteFromFile(final String filename);
	public static native int stopNavigation();
	public static native int startTour();
	public static native int startNavigation();
	public static native int startAlternativeNavigation();
	public static native int startReferenceRoute(final String relRefRouteFile, final boolean withDelay);
	public static native int startSimulation();
	public static native int getCurrentDestination();
	public static native int getDestinationCoordinate(final int index);
	public static native int getDestinationCoordinateCount();
	// Clears all destinations at once; its callback carries only the ApiError.
	public static native int removeAllDestinationCoordinates();
	public static native int getRouteLength(final int altRoute);
	public static native int getRouteTime(final int altRoute);
	public static native int getRouteResultsCount();
	public static native int getReferenceRouteFile();
	public static native int navigateWithGuiGeocoding(final String city, final String street, final String housenumber, final String country);
	public static native int setAsReferenceRoute();
	public static native int setRoutingModeHybrid(final boolean hybrid);
	// The matching callback returns a hybrid status and a routing status along with the emergency
	// flag.
	public static native int getEmergencyRoutingEnabled();
	public static native int setEmergencyRoutingEnabled(final boolean emergency);
	public static native int getEmergencyRouteRadius();
	public static native int setEmergencyRouteRadius(final int emergencyRadius);
	public static native int syncWithActiveNavigation();
}
