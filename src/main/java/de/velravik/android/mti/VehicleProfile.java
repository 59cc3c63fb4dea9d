package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.VehicleLoadTrc;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Vehicle Profile API
 *
 * This API provides functionality to define vehicle profiles.
 *
 * These profiles are used to calculate suitable and preferred routes.
 *
 * To use the stored profiles you have to activate the extended vehicle
 * attributes with the function activateExtendedVehicleAttributes(true).
 */
@Keep
@SuppressWarnings({"unused", "WeakerAccess"})
public final class VehicleProfile
{
	// Copy-on-write set of listeners; duplicates are ignored and iteration is safe while listeners
	// change.
	private static CopyOnWriteArraySet<VehicleProfileListener> vehicleprofileListeners = new CopyOnWriteArraySet<>();
	private static native void initVehicleProfileCallbacks();

	public static void addListener(VehicleProfileListener listener)
	{
		vehicleprofileListeners.add(listener);
		// The native callbacks are initialised again on every add.
		initVehicleProfileCallbacks();
	}

	public static void removeListener(VehicleProfileListener listener)
	{
		vehicleprofileListeners.remove(listener);
	}

	public static void removeAllListeners()
	{
		vehicleprofileListeners.clear();
	}


	// Sizes are in millimetres and weights in kilograms, as the parameter names state, and are
	// passed to native code unchanged.
	public static native int setExtendedVehicleAttributes(final int vehicleCategory, final double height_mm, final double weight_kg, final double axle_load_kg, final double width_mm, final double length_mm, final int axle_count, final VehicleLoadTrc loadTransportCat, final String profileName);
	// Stored profiles only take effect for routing once activated here, as the class comment
	// states.
	public static native int activateExtendedVehicleAttributes(final boolean activate);
	public static native int getVehicleProfilesCount();
	// no should lie below the count from getVehicleProfilesCountResult.
	public static native int getVehicleProfile(final int no);
	public static native int activateVehicleProfile(final int no);
	public static native int getActiveVehicleProfile();
}
