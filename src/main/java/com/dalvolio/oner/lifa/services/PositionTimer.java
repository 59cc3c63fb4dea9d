/*
 * Every w4n_position_intervall_sec seconds, a background timer reads the bound GPS's NMEA fields
 * and sends them to the gate as a _SendMessage line through PositionControlService.sendToGate.
 * startBatteryDischarge and stopBatteryDischarge set batteryStart. Each timer run reads
 * batteryStart to decide whether the GPS should be on at that moment. setGps broadcasts through
 * GpsService only when the wanted state differs from gpsOn. onDestroy cancels the timer.
 */
package com.dalvolio.oner.lifa.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvolio.oner.lifa.helper.KioskHelper;
import com.dalvolio.oner.lifa.plugin.DB;
import com.dalvolio.oner.lifa.plugin.GPS;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

/**
 * Queues the position (_SendMessage) for the gate every w4n_position_intervall_sec. On battery
 * the GPS is off for w4n_gps_nobat_offtime_min and on for w4n_gps_nobat_active_min, by turns, and
 * positions go out only while it is on. When the kiosk is hot, it starts KioskBullyService.
 */
public class PositionTimer {

	private static final String TAG = "PositionTimer";

	private final Context cntxt;
	private final DB db;
	private final GPS gps;
	private final Timer timer = new Timer(TAG);
	/** when battery mode began, 0 on power */
	private long batteryStart = 0;
	/**
	 * Starts true because GpsService turns updates on when it is created.
	 */
	private boolean gpsOn = true;

	public PositionTimer(Context context, DB db, GPS gps) {
		this.cntxt = context;
		this.db = db;
		this.gps = gps;
		// Falls back to 58 seconds when the setting can't be read.
		int seconds = 58;
		try {
			seconds = db.getIntSetting("w4n_position_intervall_sec", 58);
		} catch (Exception e) {
			Log.e(TAG, TAG + " reading w4n_position_intervall_sec: " + e.getMessage());
		}
		// Zero or a negative interval schedules nothing, so no positions are sent.
		if (seconds > 0) {
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					sendPosition();
				}
			}, seconds * 1000L, seconds * 1000L);
		}
		try {
			if (KioskHelper.isKioskHot(db))
				cntxt.startService(new Intent(cntxt, KioskBullyService.class));
		} catch (Exception e) {
			Log.e(TAG, TAG + " kiosk check: " + e.getMessage());
		}
	}

	private void sendPosition() {
		try {
			if (batteryStart > 0) {
				long off = db.getIntSetting("w4n_gps_nobat_offtime_min", 15) * 60000L;
				long on = db.getIntSetting("w4n_gps_nobat_active_min", 2) * 60000L;
				// Both settings are read again on every run. Example: off 15 and on 2 give a
				// 1020000 ms cycle. After 16 min, 960000 is at least 900000, so the GPS is on.
				// After 18 min, 1080000 % 1020000 is 60000, so it is off. If both are 0, the
				// modulo throws and the catch below logs it.
				setGps((System.currentTimeMillis() - batteryStart) % (off + on) >= off, "battery cycle");
				if (!gpsOn)
					return;
			}
			String[] nmea = gps.getNema();
			// Null means GpsService has no fix yet, so nothing is sent.
			if (nmea == null)
				return;
			// Subtracting shiftTime moves the system clock onto GPS time, so the date and time
			// fields match the fix's clock.
			Date now = new Date(System.currentTimeMillis() - gps.getShiftTime());
			SimpleDateFormat day = new SimpleDateFormat("ddMMyy", Locale.US);
			SimpleDateFormat time = new SimpleDateFormat("HHmmss.S", Locale.US);
			day.setTimeZone(TimeZone.getTimeZone("GMT"));
			time.setTimeZone(TimeZone.getTimeZone("GMT"));
			// Fields 0 to 6 are latitude, N/S, longitude, E/W, altitude, speed and heading. The
			// date and time here are the corrected current ones, not those of the fix.
			PositionControlService.sendToGate("FRCMD," + PositionControlService.IMEI + ",_SendMessage,," + nmea[0] + "," + nmea[1] + ","
					+ nmea[2] + "," + nmea[3] + "," + nmea[4] + "," + nmea[5] + "," + nmea[6] + "," + day.format(now) + "," + time.format(now)
					+ ",1,Switch1=" + (db.getBoolSetting("igni", false) ? 1 : 0) + ",Switch2=1,Analog1=" + PositionControlService.gateBatLevel);
		} catch (Exception e) {
			Log.e(TAG, TAG + " sendPosition: " + e.getMessage());
		}
	}

	private void setGps(boolean on, String from) {
		if (on == gpsOn)
			return;
		gpsOn = on;
		GpsService.switchGps(cntxt, on, TAG + " " + from);
	}

	public void startBatteryDischarge(String from) {
		Log.d(TAG, TAG + " battery mode from " + from);
		// Only the first notice sets the start, so repeated notices don't restart the off/on
		// cycle.
		if (batteryStart == 0)
			batteryStart = System.currentTimeMillis();
	}

	public void stopBatteryDischarge(String from) {
		Log.d(TAG, TAG + " power mode from " + from);
		batteryStart = 0;
		// On power the cycle ends and the GPS is switched back on if the cycle had turned it off.
		setGps(true, from);
	}

	public void onDestroy(String from) {
		Log.d(TAG, TAG + " onDestroy from " + from);
		// Stops further runs; a run already in progress still finishes.
		timer.cancel();
	}
}
