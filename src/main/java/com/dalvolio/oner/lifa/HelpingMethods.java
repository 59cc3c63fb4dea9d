/*
 * Reports whether automatic screen rotation is off by reading the system accelerometer-rotation
 * setting, treating a missing value as 0.
 */
package com.dalvolio.oner.lifa;

import android.content.Context;
import android.provider.Settings;

public class HelpingMethods {

	public static boolean isRotationLocked(Context ctx) {
		return Settings.System.getInt(ctx.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,0) == 0;
	}
	
}
