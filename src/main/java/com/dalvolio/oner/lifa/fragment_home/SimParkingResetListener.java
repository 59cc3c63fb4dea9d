/*
 * Long-click handler that clears sim_parking_reserved and sim_parking_last_time in the settings
 * database, then calls setBtnByState_SimParking(false); errors are printed and the press is still
 * consumed.
 */
package com.dalvolio.oner.lifa.fragment_home;

import android.view.View;

final class SimParkingResetListener implements View.OnLongClickListener {
	final StartupFragment fragment;

	SimParkingResetListener(StartupFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onLongClick(View v) {
		try {
			fragment.getDb().setBoolSetting("sim_parking_reserved", false);
			fragment.getDb().setLongSetting("sim_parking_last_time", 0);
			fragment.setBtnByState_SimParking(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
