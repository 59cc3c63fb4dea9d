/*
 * Turns driver status broadcasts into an HTML status line for a StartupFragment. setStrings picks
 * the text from the slot code, translating the status and time codes through getStatus and
 * getZeitStat. It shows the text only while the weakly held fragment still exists, so the receiver
 * never keeps the fragment alive.
 */
package com.dalvolio.oner.lifa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvolio.oner.lifa.fragment_home.StartupFragment;

import java.lang.ref.WeakReference;

public class CangineDriverStati extends BroadcastReceiver {

	private final String TAG = "CangineDriverStati ";
	private String slot1 = "", lur = "";
	private WeakReference<StartupFragment> fragmentRef = null;

	public CangineDriverStati(StartupFragment fr) {
		this.fragmentRef = new WeakReference<StartupFragment>(fr);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String slot = intent.getStringExtra("slot1Status");
		String lurConn = intent.getStringExtra("lur_t");

		Log.d(TAG, TAG + "STATI slot: " + slot);
		Log.d(TAG, TAG+ "STATI lur: " + lurConn);

		setStrings(1, slot, lurConn);
	}

	/**
	 * Only index 1 rebuilds the text; any other index resends the previous slot1 unchanged. "*"
	 * and "STATE_OFF" give fixed red messages, and any other code combines the translated status
	 * with the time state.
	 */
	private void setStrings(int i, String fStatus, String lurTime) {
		if(i == 1) {
			if(fStatus.equals("*")) {
				slot1 = "<font color=#ff0000>Zündung aus.<br>" +
						"Keine Daten vorhanden</font>";
			} else if(fStatus.equals("STATE_OFF")) {
				slot1 = "<font color=#ff0000><b>Keine Bluetooth Verbindung<br></b></font>";
			} else {
				slot1 = "Aktueller Status: " + getStatus(fStatus) + "<br>" +
						"<font color=#27B1E4>Zeit Status: </font>" + getZeitStat(lurTime);
			}
		}

		StartupFragment fr = fragmentRef.get();
		if (fr != null) {
			fr.setStatiText(slot1);
		} else {
			Log.w(TAG, TAG + " StartupFragment weak ref seems to be gc'ed. Cannot setStatiText!");
		}
	}

	private String getZeitStat(String lurTime) {

		// Maps "0", "1" and "2" to coloured labels; any other value yields null.
		if(lurTime.equals("0")) {
			lurTime = "<font color=#04B431>" +
					"<b>OK</b>" +
					"</font>";
		} else if(lurTime.equals("1")) {
			lurTime = "<font color=#D7DF01><b> 4,15 erreicht</b></font>";
		} else if (lurTime.equals("2")) {
			lurTime = "<font color=#cc0029 ><b>4,30 überschirtten </b></font>";
		} else {
			lurTime = null;
		}

		return lurTime;
	}

	/**
	 * Unknown codes pass through unchanged; a null code throws inside the try and comes back as an
	 * empty string.
	 */
	private String getStatus(String f) {
		try {
			if(f.equals("P")) {
				f = "Pause";
			} else if(f.equals("S")) {
				f = "Standby";
			} else if(f.equals("W")) {
				f = "Arbeiten";
			} else if(f.equals("D")) {
				f = "Fahren";
			}
		} catch (Exception e) {
			f = "";
		}
		return f;
	}
}
