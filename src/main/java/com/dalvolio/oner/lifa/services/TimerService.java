/*
 * Schedules a single call to Way4FleetControlService.restartFleetControl, w4n_restart_hours after
 * construction. onDestroy cancels it if it hasn't fired.
 */
package com.dalvolio.oner.lifa.services;

import android.content.Context;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Restarts the app every w4n_restart_hours (0: never), from AppService's start on.
 */
public class TimerService {

	private static final String TAG = "TimerService";
	private final Timer timer = new Timer(TAG);

	public TimerService(final Context context) {
		int hours = 0;
		try {
			hours = AppService.dhelp.getIntSetting("w4n_restart_hours", 0);
		} catch (Exception e) {
			Log.e(TAG, TAG + " reading w4n_restart_hours: " + e.getMessage());
		}
		if (hours > 0) {
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					Way4FleetControlService.restartFleetControl(context);
				}
			}, hours * 3600000L);
		}
	}

	public void onDestroy() {
		timer.cancel();
	}
}
