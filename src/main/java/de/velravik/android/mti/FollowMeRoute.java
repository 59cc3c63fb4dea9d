/*
 * Static entry point for follow-me route functions: each public native method starts a request and
 * returns an int, and its outcome arrives through the FollowMeRouteListener method of matching
 * name, which carries an int id. Listeners live in one static set shared by every caller of the
 * class.
 */
package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.FmrStopMode;

import java.util.concurrent.CopyOnWriteArraySet;

@Keep
@SuppressWarnings({"unused", "WeakerAccess"})
public final class FollowMeRoute
{
	// CopyOnWriteArraySet ignores a listener already present and lets the set be iterated while
	// listeners are added or removed on other threads.
	private static CopyOnWriteArraySet<FollowMeRouteListener> followmerouteListeners = new CopyOnWriteArraySet<>();
	private static native void initFollowMeRouteCallbacks();

	public static void addListener(FollowMeRouteListener listener)
	{
		followmerouteListeners.add(listener);
		// Runs on every add, duplicates included; removing listeners does not undo it.
		initFollowMeRouteCallbacks();
	}

	public static void removeListener(FollowMeRouteListener listener)
	{
		followmerouteListeners.remove(listener);
	}

	public static void removeAllListeners()
	{
		followmerouteListeners.clear();
	}


	public static native int startFollowGpsPath(final String fmrPath);
	public static native int stopFollowGpsPath();
	public static native int getFollowMeRoutes();
	public static native int getFollowMeRouteAt(final int index);
	public static native int getFollowMeRouteFile();
	public static native int startFollowMeSimulation(final String fmrPath);
	public static native int pauseFollowGpsPath();
	public static native int continueFollowGpsPath();
	public static native int isFollowMeRoutePaused();
	public static native int followMeStartAt(final int distance);
	public static native int getFollowMeEvents();
	public static native int getFollowMeEventAt(final int index);
	public static native int addFollowMeEventToRecord(final String label);
	public static native int setStopMode(final FmrStopMode mode);
}
