/*
 * Stand-in for the one missing class of the Maptrip MTI SDK, which no registry serves: the general
 * API calls, native like its siblings (Navigation, Licence, Geocoder), with the members that
 * W4fMaptripService and IWServiceHolder call.
 */
package de.velravik.android.mti;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Java entry point for the general API calls; each call returns a request id answered through
 * ApiListener.
 */
public final class Api
{
	private static CopyOnWriteArraySet<ApiListener> apiListeners = new CopyOnWriteArraySet<>();
	private static native void initApiCallbacks();

	public static void addListener(ApiListener listener)
	{
		apiListeners.add(listener);
		initApiCallbacks();
	}

	public static void removeListener(ApiListener listener)
	{
		apiListeners.remove(listener);
	}

	public static native int init();
	public static native int findServer();
	public static native int showServer();
	public static native int stopServer();
	public static native int getMapVersion();
	public static native int getMaptripVersion();
	public static native int customFunction(final String function, final String attributes);
}
