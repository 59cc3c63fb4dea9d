/*
 * Handles an SOS broadcast by queuing two gate messages, alerting the connection service, starting
 * DoSos on a new thread and vibrating the phone. The constructor rejects a null database, a null
 * connection service or an empty IMEI, so the fields used by sendToServer are set from the start;
 * destroy clears only the database. The gate URL is read from settings and cached after the first
 * successful read.
 */
package com.dalvolio.oner.lifa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;

import com.dalvolio.oner.lifa.helper.DoSos;
import com.dalvolio.oner.lifa.plugin.COMMU;
import com.dalvolio.oner.lifa.plugin.DB;
import com.dalvolio.oner.lifa.plugin.HelperFunctions;

import timing.TimestampStore;

/**
 *
 * This receiver shakes the Phone and sends Type 10 Security Events unless the intent carries the ignore_doSos extra.
 * 
 */
public class SosReceiver extends BroadcastReceiver {
	private final String TAG = "SOSReceiver ";

	private DB m_dbCon = null;
	private String m_imei = null;
	private COMMU m_commu = null;
	private String m_gateUrl = null;

	public SosReceiver(DB dbccon, COMMU commu, String imei) {
		if(dbccon == null) {
			throw new IllegalArgumentException("Argument dbcon must not be null. You must provide database access.");
		}
		this.m_dbCon = dbccon;

		if(commu == null) {
			throw new IllegalArgumentException("Argument tcpCon must not be null. You must provide connection service.");
		}
		this.m_commu = commu;

		if(imei == null || imei.length() == 0) {
			throw new IllegalArgumentException("Argument imei must not be null/empty. You must provide the imei.");
		}
		this.m_imei = imei;
	}

	public void destroy() {
		m_dbCon = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, TAG + " onReceive SOS!");

		// Vibration runs in both branches; only the server messages and DoSos depend on the extra
		// being absent.
		if (intent.hasExtra("ignore_doSos")) {
			Log.w(TAG, TAG + " onReceive SOS ignore_doSos: vibrate but not sending type 10 SOS to server.");
		} else {
			sendToServer(context);
			new Thread(() -> new DoSos(context)).start();
		}
		shakeThatTing(context);
	}

	/** Makes the Phone vibrate */
	private void shakeThatTing(Context cntxt) {
		Vibrator v = (Vibrator) cntxt.getSystemService(Context.VIBRATOR_SERVICE);
		// Entries alternate between off and on durations in milliseconds, starting with an off
		// time of 0, and -1 plays the pattern once without repeating.
		long[] pattern = {0, 200, 200, 200, 200, 200, 500, 500, 200, 500, 200, 500, 500, 200, 200, 200, 200, 200, 1000};
		v.vibrate(pattern, -1);
	}

	/** Gets the gate URL from Settings or returns Default*/
	public String getGateUrl(){
		// If the settings read fails, m_gateUrl stays null, null is returned, and the next call
		// tries again.
		if(this.m_gateUrl == null) {
			try {
				this.m_gateUrl = m_dbCon.getStringSetting("w4n_server_url", "gate.server.example:30175");
			} catch (Throwable e) {
				Log.e(TAG, TAG + " unable to read gateUrl from settings: " + e.getClass().getSimpleName());
				e.printStackTrace();
			}
		}
			
		return m_gateUrl;
	}

	/** Sends Type 10 SOS to the gate */
	private void sendToServer(Context cntxt){
		// pic is in whole seconds, and the stored timestamp is that value back in milliseconds;
		// for example, 1700000123456 ms gives pic 1700000123 and stores 1700000123000.
		long pic = System.currentTimeMillis() / 1000;
		TimestampStore.setLastTimestamp(pic * 1000);

		String type10 = "FRCMD," + m_imei + ",W4FSOS,," + pic + ",10";
		type10 = HelperFunctions.finishGateCmd(type10);

		// Each step has its own catch, so a failed insert still lets the emergency alert and the
		// follow-up message go ahead.
		try {
			m_dbCon.insertToSend(type10,
					0,
					1,
					0,
					0,
					getGateUrl());
		} catch (Throwable e) {
			Log.e(TAG, TAG + " SOS ERROR inserting into DB: " + e.getClass().getSimpleName());
			e.printStackTrace();
		}

		try{
			this.m_commu.sendEmergency(getGateUrl());
		} catch (Throwable e) {
			Log.e(TAG, TAG + " SOS ERROR alarming connectionservice. should be send with maximal 1min delay! Error=" + e.getClass().getSimpleName());
			e.printStackTrace();
		}

		// follow-up message with status 0 at a different priority
		type10 = "FRCMD," + m_imei + ",W4FSOS,," + System.currentTimeMillis() / 1000 + ",0";
		type10 = HelperFunctions.finishGateCmd(type10);

		try {
			m_dbCon.insertToSend(type10,
					0,
					3,
					0,
					0,
					getGateUrl());
		} catch (Throwable e) {
			Log.e(TAG, TAG + " SOS ERROR inserting into DB: " + e.getClass().getSimpleName());
			e.printStackTrace();
		}

		try{
			// The follow-up is only signalled as a new message, while the first went through
			// sendEmergency.
			this.m_commu.signalNewMessage(getGateUrl());
		} catch (Throwable e) {
			Log.e(TAG, TAG + " SOS ERROR alarming connectionservice. should be send with maximal 1min delay! Error=" + e.getClass().getSimpleName());
			e.printStackTrace();
		}
	}
}
