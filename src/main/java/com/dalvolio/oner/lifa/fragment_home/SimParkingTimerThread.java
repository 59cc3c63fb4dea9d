/*
 * Background thread that waits the given number of seconds, then stores sim_parking_reserved as
 * true with the current Unix time in seconds and asks the fragment's activity to run
 * SimParkingTimerUiUpdate on the UI thread.
 */
package com.dalvolio.oner.lifa.fragment_home;

import android.util.Log;

import java.util.Date;

final class SimParkingTimerThread extends Thread {

	long seconds = 0;
	StartupFragment fragment = null;

	SimParkingTimerThread(StartupFragment fragment, long seconds) {
		this.seconds = seconds;
		this.fragment = fragment;
	}

	@Override
	public void run() {
		boolean interrupted = false;

		try {
			Thread.sleep(seconds * 1000);

		} catch (InterruptedException e1) {
			e1.printStackTrace();
			// An interrupt during the wait skips both later steps, leaving the stored settings
			// unchanged.
			interrupted = true;
		}

		if (!interrupted) {
			try {
				fragment.getDb().setBoolSetting("sim_parking_reserved", true);
				fragment.getDb().setLongSetting("sim_parking_last_time", new Date().getTime() / 1000);
				fragment.setBtnByState_SimParking(false);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				fragment.getActivity().runOnUiThread(new SimParkingTimerUiUpdate(this));
			} catch (Exception e) {
				Log.e(StartupFragment.TAG, StartupFragment.TAG + " exception in setTimer_SimParking. Thread runonui setBtnState: " + e.getClass().getSimpleName());
				e.printStackTrace();
			}
		}
	}
}
