package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.ApiError;
import de.velravik.android.mti.enums.VehicleLoadTrc;
import de.velravik.android.mti.enums.VehicleType;

/**
 * Results for VehicleProfile calls; getter results pass result before their data fields.
 */
@Keep
public interface VehicleProfileListener
{
	/**
	 * setExtendedVehicleAttributesResult
	 * @param id int
	 * @param result ApiError
	 */
	void setExtendedVehicleAttributesResult(final int id, final ApiError result);
	/**
	 * activateExtendedVehicleAttributesResult
	 * @param id int
	 * @param result ApiError
	 */
	void activateExtendedVehicleAttributesResult(final int id, final ApiError result);
	/**
	 * getVehicleProfilesCountResult
	 * @param id int
	 * @param count int
	 * @param result ApiError
	 */
	void getVehicleProfilesCountResult(final int id, final int count, final ApiError result);
	/**
	 * getVehicleProfileResult
	 * @param id int
	 * @param result ApiError
	 * @param name String
	 * @param type VehicleType
	 * @param vehicleCategory int
	 * @param height double
	 * @param weight double
	 * @param axle_load double
	 * @param width double
	 * @param length double
	 * @param axle_count int
	 * @param loadTransportCategory VehicleLoadTrc
	 */
	void getVehicleProfileResult(final int id, final ApiError result, final String name, final VehicleType type, final int vehicleCategory, final double height, final double weight, final double axle_load, final double width, final double length, final int axle_count, final VehicleLoadTrc loadTransportCategory);
	/**
	 * activateVehicleProfileResult
	 * @param id int
	 * @param result ApiError
	 */
	void activateVehicleProfileResult(final int id, final ApiError result);
	/**
	 * getActiveVehicleProfileResult
	 * @param id int
	 * @param result ApiError
	 * @param profile_no int
	 */
	void getActiveVehicleProfileResult(final int id, final ApiError result, final int profile_no);
}
