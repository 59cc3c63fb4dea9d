/*
 * Static entry point with a single request, triggerUpdate, whose outcome arrives through
 * OpenLRListener.triggerUpdateResult with the int id and an ApiError.
 */
package de.velravik.android.mti;

import androidx.annotation.Keep;

import java.util.concurrent.CopyOnWriteArraySet;

@Keep
@SuppressWarnings({"unused", "WeakerAccess"})
public final class OpenLR
{
	// Shared by every caller of the class; the set ignores duplicate listeners.
	private static CopyOnWriteArraySet<OpenLRListener> openlrListeners = new CopyOnWriteArraySet<>();
	private static native void initOpenLRCallbacks();

	public static void addListener(OpenLRListener listener)
	{
		openlrListeners.add(listener);
		initOpenLRCallbacks();
	}

	public static void removeListener(OpenLRListener listener)
	{
		openlrListeners.remove(listener);
	}

	public static void removeAllListeners()
	{
		openlrListeners.clear();
	}


	public static native int triggerUpdate();
}
