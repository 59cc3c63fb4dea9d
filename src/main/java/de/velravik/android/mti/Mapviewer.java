package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.DayNightMode;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Mapviewer API
 *
 * This API enables e.g. centering the map.
 */
@Keep
@SuppressWarnings({"unused", "WeakerAccess"})
public class Mapviewer
{
	// Copy-on-write set of listeners; duplicates are ignored and iteration is safe while the set
	// changes.
	private static CopyOnWriteArraySet<MapviewerListener> mapviewerListeners = new CopyOnWriteArraySet<>();
	// Native hook that routes map viewer results to these listeners.
	private static native void initMapviewerCallbacks();

	public static void addListener(MapviewerListener listener)
	{
		mapviewerListeners.add(listener);
		// Called again on every add, so the native callbacks are in place whenever a listener
		// exists.
		initMapviewerCallbacks();
	}

	// Removing an unknown listener is a no-op; native callbacks stay initialised.
	public static void removeListener(MapviewerListener listener)
	{
		mapviewerListeners.remove(listener);
	}

	// Clearing the set leaves native callbacks set up; later results then have no receiver.
	public static void removeAllListeners()
	{
		mapviewerListeners.clear();
	}


	/**
	 * This function sets the center point of the current map.
	 *
	 * @param latitude Specifies the latitude to center the map to.
	 * @param longitude Specifies the longitude to center the map to.
	 * @return a requestId which is returned in the {@link MapviewerListener#setCenterPointResult}
	 *          callback.
	 */
	public static final native int setCenterPoint(final double latitude, final double longitude);

	/**
	 * This function specifies the viewing height of the current map.
	 *
	 * @param height viewing height of the map.
	 * @return a requestId which is returned in the {@link MapviewerListener#setViewingHeightResult}
	 *          callback.
	 */
	public static final native int setViewingHeight(final double height);

	/**
	 * Sets the day-night mode of the map display.
	 *
	 * @param mode Switches the day-night mode of the map.
	 * @return a requestId which is returned in the {@link MapviewerListener#setDayNightModeResult}
	 *          callback.
	 */
	public static final native int setDayNightMode(final DayNightMode mode);

	/**
	 * This function can be used to show an additional data layer.
	 *
	 * @param layersName specifies a data layer.
	 * @param xmlLayer the layer configuration in xml format.
	 * @return a requestId which is returned in the {@link MapviewerListener#showDynamicLayerResult}
	 *          callback.
	 */
	public static final native int showDynamicLayer(final String layersName, final String xmlLayer);

	/**
	 * This function can be used to hide an additional data layer.
	 *
	 * @param layersName specifies a data layer.
	 * @return a requestId which is returned in the {@link MapviewerListener#hideLayerResult}
	 *          callback.
	 */
	public static final native int hideLayer(final String layersName);

}
