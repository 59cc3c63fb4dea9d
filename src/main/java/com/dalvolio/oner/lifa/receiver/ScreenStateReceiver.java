/*
 * Records screen on and off broadcasts as the boolean setting w4n_screen_state through the shared
 * AppService.dhelp helper; any other action is only logged.
 */
package com.dalvolio.oner.lifa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvolio.oner.lifa.services.AppService;

/**
 * Receiver which listens to changes in screen state
 *
 */
public class ScreenStateReceiver extends BroadcastReceiver {

	private final String TAG = "ScreenStateReceiver ";

	public ScreenStateReceiver() { }

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, TAG + "state: " + intent.getAction());
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			// An exception from the store, such as a null AppService.dhelp, is logged and dropped,
			// so the setting keeps its previous value.
			try {
				AppService.dhelp.setBoolSetting("w4n_screen_state", false);
			} catch (Exception e) {
				Log.e(TAG, TAG + " screen state could not be saved: AppService.dhelp is null");
			}
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			try {
				AppService.dhelp.setBoolSetting("w4n_screen_state", true);
			} catch (Exception e) {
				Log.e(TAG, TAG + " screen state could not be saved: AppService.dhelp is null");
			}
		}

	}
}
