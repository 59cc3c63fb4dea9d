/*
 * Looks up optional string resources by a name built from a setting id, and returns the caller's
 * fallback when the app's package has no such string; for example, the id "speed" looks for
 * speed_display and speed_desc.
 */
package com.dalvolio.oner.lifa.helper;

import android.content.Context;

/**
 * Display texts of settings: the strings "<id>_display" and "<id>_desc", where they exist.
 */
public class StringResourceHelper {

	public static String getSettingDisplayName(Context context, String id, String fallback) {
		return getString(context, id + "_display", fallback);
	}

	public static String getSettingDescription(Context context, String id, String fallback) {
		return getString(context, id + "_desc", fallback);
	}

	private static String getString(Context context, String name, String fallback) {
		// getIdentifier returns 0 when no string of that name exists, and that 0 selects the
		// fallback.
		int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return resId == 0 ? fallback : context.getString(resId);
	}
}
