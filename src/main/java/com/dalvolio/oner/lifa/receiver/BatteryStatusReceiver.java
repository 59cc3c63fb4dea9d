/*
 * Hands each battery broadcast to PositionControlService, storing the charge level first and then
 * passing on the status code.
 */
package com.dalvolio.oner.lifa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvolio.oner.lifa.services.PositionControlService;

/**
 * Receiver which listens to changes in battery level
 *
 */
public class BatteryStatusReceiver extends BroadcastReceiver {

	private final String TAG = "w4fBatReceiver ";

	public BatteryStatusReceiver() { }

	@Override
	public void onReceive(Context context, Intent intent) {
		// Missing extras fall back to 0 for the level and -1 for the status, and are passed on
		// unchanged.
		int level = intent.getIntExtra("level", 0);
		PositionControlService.setGateBatLevel(level);

		int status = intent.getIntExtra("status", -1);
		PositionControlService.doBatStatus(status);
	}
}
