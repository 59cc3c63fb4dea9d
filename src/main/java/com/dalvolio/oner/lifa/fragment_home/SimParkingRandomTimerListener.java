/*
 * Long-click handler that clears sim_parking_last_time, then passes setTimer_SimParking a random
 * delay of 1 to 6 seconds, since nextInt(6) yields 0 to 5. The long press is always consumed.
 */
package com.dalvolio.oner.lifa.fragment_home;

import android.view.View;

import java.util.Random;

final class SimParkingRandomTimerListener implements View.OnLongClickListener {
	final StartupFragment fragment;

	SimParkingRandomTimerListener(StartupFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onLongClick(View v) {
		try {
			fragment.getDb().setLongSetting("sim_parking_last_time", 0);

			Random rnd = new Random();
			int seconds = rnd.nextInt(6) + 1;
			fragment.setTimer_SimParking(seconds);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
