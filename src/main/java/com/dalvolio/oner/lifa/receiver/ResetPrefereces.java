/*
 * Accepts any broadcast and only logs an error asking for calls to it to be removed; no preference
 * is read or changed.
 */
package com.dalvolio.oner.lifa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;

public class ResetPrefereces extends BroadcastReceiver {

	private final String TAG = "BCPref ";
	private HashMap<String, String> oldToNewSettingNames = null;

	public ResetPrefereces() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e(TAG, TAG + " REMOVE CALLS TO THIS RECEIVER: ResetPreferences");
	}
}
