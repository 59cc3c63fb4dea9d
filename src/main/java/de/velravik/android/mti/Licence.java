/*
 * Static entry point for licence and device queries; each native call returns an int, and the
 * answer, such as a check flag, an expiry Date or a device ID string, comes back through the
 * LicenceListener method of matching name.
 */
package de.velravik.android.mti;

import androidx.annotation.Keep;

import java.util.concurrent.CopyOnWriteArraySet;

@Keep
@SuppressWarnings({"unused", "WeakerAccess"})
public final class Licence
{
	private static CopyOnWriteArraySet<LicenceListener> licenceListeners = new CopyOnWriteArraySet<>();
	private static native void initLicenceCallbacks();

	public static void addListener(LicenceListener listener)
	{
		licenceListeners.add(listener);
		initLicenceCallbacks();
	}

	public static void removeListener(LicenceListener listener)
	{
		licenceListeners.remove(listener);
	}

	public static void removeAllListeners()
	{
		licenceListeners.clear();
	}


	public static native int checkMaptripLicence(final String application);
	public static native int getExpiryDate();
	public static native int getDeviceID();
	// Its callback reports only the ApiError, with no value.
	public static native int setDeviceName(final String deviceName);
}
