/*
 * Runnable for the UI thread that calls setBtnByState_SimParking(true) on the timer's fragment.
 */
package com.dalvolio.oner.lifa.fragment_home;

final class SimParkingTimerUiUpdate implements Runnable {
	final SimParkingTimerThread timer;

	SimParkingTimerUiUpdate(SimParkingTimerThread timer) {
		this.timer = timer;
	}

	@Override
	public void run() {
		timer.fragment.setBtnByState_SimParking(true);
	}

}
