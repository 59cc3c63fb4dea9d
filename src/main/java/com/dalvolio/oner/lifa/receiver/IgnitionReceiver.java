/*
 * Turns ignition on and off signals into gate position messages that are queued in the database.
 * Each call to buildSendMessageToGate runs on its own thread. It compares the new state with the
 * one last stored under "igni", stores the new state, and only on a change or a forced send reads
 * the NMEA fields and GPS time and queues an FRCMD _SendMessage line through sendToGate. While GPS
 * data is missing or has no fix, retryLater waits and calls back with a forced send as long as the
 * stored state still matches.
 */
package com.dalvolio.oner.lifa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dalvolio.oner.lifa.plugin.DB;
import com.dalvolio.oner.lifa.plugin.HelperFunctions;
import com.dalvolio.oner.lifa.services.PositionControlService;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This Receiver is listening for ignition triggers from (external) ignition plugins
 *
 */
public class IgnitionReceiver extends BroadcastReceiver {

	private final String TAG = "IgnitionReceiver ";
	/**
	 * Soft reference, so the database can be reclaimed; a cleared reference makes reads fall back
	 * to defaults and skips the store step.
	 */
	private SoftReference<DB> DBref = null;
	/**
	 * Milliseconds subtracted from the system clock; loaded at construction and reloaded on each
	 * send, keeping the old value if a read fails.
	 */
	long timeshift = 0;

	public IgnitionReceiver(DB dbcon) {
		DBref = new SoftReference<DB>(dbcon);

		// If this read fails, the error is only printed and timeshift stays 0.
		try {
			timeshift = dbcon.getLongSetting("w4n_gps_time_shift_ms", 0L);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onReceive(Context c, Intent i) {
		// A missing igni extra counts as off, and doit is false, so a repeat of the stored state
		// is not sent.
		boolean igni = i.getBooleanExtra("igni", false);
    	buildSendMessageToGate(c, igni, false, i.getStringExtra("from"));
		Log.d(TAG, TAG + "igni from: " + i.getStringExtra("from") + " context: " + c);
	}

	/**
	 * The lock is held only while the thread is created and started; the body runs on that thread
	 * after this method returns.
	 */
	public synchronized void buildSendMessageToGate(final Context cntxt, final boolean on, final boolean doit, final String from) {

	    Thread t = new Thread() {
		    public void run() {
				boolean iniDoit = doit;
		    	Log.d(TAG, TAG + "sendIgnition from: " + from);

				//double send for on is acceptable:
			    //we wanna know if powered is connected and now state is on
				// this covers a reboot of device where ignition extra is not set
                boolean storedIgni = false;
				try {
				    if(DBref.get() != null) {
                        // This holds the last stored ignition state, so a send
                        // happens only on a change unless doit forces it.
                        storedIgni = DBref.get().getBoolSetting("igni", false);
                    } else {
                        storedIgni = false;

                    }
				} catch (Throwable e) {
                    // If the stored state cannot be read, the send is forced so that the signal
                    // still goes out.
                    iniDoit = true;
                    storedIgni = false;
                    e.printStackTrace();
                }
				// The new state is stored before any send decision; if storing throws, for example
				// after destroyRefs has nulled DBref, the thread ends without sending.
				try {
				    if(DBref.get() != null) {
                        DBref.get().setBoolSetting("igni", on);
                    }

				} catch (Throwable e) {
					return;
				}

				try {
				    if(DBref.get() != null) {
                        timeshift = DBref.get().getLongSetting("w4n_gps_time_shift_ms", 0L);
                    }
				} catch (Throwable e) {
					e.printStackTrace();
				}


			    // Example: stored off and on true sends; stored on and on true sends only when
			    // doit is set, as it is on retries.
			    if((on != storedIgni) || iniDoit) {
                    String ignion = "0";
                    if(on) {
                        ignion = "1";
                    }

                    String[] nmea = null;
                    try {
                        // A null gps_service throws here and leads to a retry; a null result skips
                        // the field checks, and the nmea[7] test below then throws into the outer
                        // catch.
                        nmea = PositionControlService.gps_service.getNema();
                        if(nmea != null) {
                            // Fields 0 to 4 must all be present, or nothing is queued and a retry
                            // is scheduled; fields 5 and 6 default to "0".
                            for (int i = 0; i < 5; i++) {
                                if (nmea[i] == null || nmea[i].equals("null")) {
                                    Log.e(TAG, TAG + " missing information: nmea[" + i + "] is null. Nothing is inserted into db, wait for GPS to come online");
                                    retryLater(cntxt, on, "self " + "missing nmea[" + i + "]");
                                    return;
                                }
                            }
                            if(nmea[5] == null || nmea[5].equals("null") ) { nmea[5] = "0"; }
                            if(nmea[6] == null || nmea[6].equals("null")) { nmea[6] = "0"; }
                        }
                    } catch (Throwable e) {
                        retryLater(cntxt, on, "self " + "getNema failed");
                        return;
                    }


                    try {
                        // Field 7 missing, or a zero value in field 2, means no fix yet: wait 5 s
                        // and retry with doit forced. Retries repeat until a fix arrives or a
                        // newer ignition state has been stored.
                        if (nmea[7] != null && ! nmea[2].equals("00000.0000")) {

                            // The newer of the shifted system time and the GPS time is used; for
                            // example, system 10000 ms with a 2000 ms shift gives 8000, so a GPS
                            // time of 9000 wins. A failed GPS read gives 0, so the system time
                            // wins.
                            long time_long = System.currentTimeMillis() - timeshift;
                            long gps_time = 0;

                            try {
                                gps_time = PositionControlService.gps_service.getTime();
                            } catch (Throwable e) {
                                gps_time = 0;
                            }

                            Date now = null;
                            if (time_long > gps_time) {
                                now = new Date(time_long);
                            } else {
                                now = new Date(gps_time);
                            }

                            // Both formats use GMT; S is the millisecond field.
                            SimpleDateFormat format1 = new SimpleDateFormat("ddMMyy", Locale.getDefault());
                            format1.setTimeZone(TimeZone.getTimeZone("GMT"));

                            SimpleDateFormat format2 = new SimpleDateFormat("HHmmss.S", Locale.getDefault());
                            format2.setTimeZone(TimeZone.getTimeZone("GMT"));

                            Log.d(TAG, TAG + "ignition time: " + format1.format(new Date()) + "," + format2.format(now));


                            String packages = getPackages(cntxt);
                            float odo = 0f;

                            try {
                                if(DBref.get() != null) {
                                    odo = DBref.get().getFloatSetting("cangine_odo_acc", 0f);
                                    // An interval of 0 ends the thread without queuing anything. A
                                    // read that throws is only logged, and odo keeps whatever was
                                    // read before the failure, starting from 0.
                                    int r = DBref.get().getIntSetting("w4n_position_intervall_sec", 58);
                                    if (r == 0) {
                                        Log.w(TAG, TAG + " w4n_position_intervall_sec == 0: position Service disabled. Do not send ignition signal");
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, TAG + " IgnitionReceiver error on getting settings from db: " + e.getMessage());
                                e.printStackTrace();
                            }

                            String cmd = "";
                            // With odo at 0 the date and time come from now; otherwise Analog3
                            // carries odo, and the date and time come from the system clock
                            // without the shift.
                            if (odo == 0) {
                                cmd = "FRCMD," + PositionControlService.IMEI + ",_SendMessage,," + nmea[0] + "," + nmea[1] + "," + nmea[2] + "," +
                                        nmea[3] + "," + nmea[4] + "," + nmea[5] + "," + nmea[6] + "," + format1.format(now) + "," + format2.format(now) +
                                        ",1,Text1=" + packages +
                                        ",Switch1=" + ignion + ",Switch2=1,Analog1=" + PositionControlService.gateBatLevel;
                                sendToGate(cmd);
                            } else {
                                cmd = "FRCMD," + PositionControlService.IMEI + ",_SendMessage,," + nmea[0] + "," + nmea[1] + "," + nmea[2] + "," +
                                        nmea[3] + "," + nmea[4] + "," + nmea[5] + "," + nmea[6] + "," + format1.format(new Date()) + "," + format2.format(new Date()) +
                                        ",1,Analog3=" + odo + ",Text1=" + packages +
                                        ",Switch1=" + ignion + ",Switch2=1,Analog1=" + PositionControlService.gateBatLevel;
                                sendToGate(cmd);
                            }

                        } else {
                            retryLater(cntxt, on, "self " + "kein NEMA[7] && !nmea[2].equals(00000.0000)");
                        }

                    } catch (Exception e) {
                        // Any exception while checking or building, such as a null nmea array,
                        // sends empty message 1 to PositionControlService.BINDER_RESTART before
                        // the retry.
                        PositionControlService.BINDER_RESTART.sendEmptyMessage(1);

                        //give gpsService some time to connect
                        retryLater(cntxt, on, "self " +"BINDER_RESTART");
                    }
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) { }
		    }
		};
		t.start();
	}

	/**
	 * True when the stored state still equals on, and also when the database is gone or the read
	 * fails, so in doubt the retry goes ahead.
	 */
	private boolean isCurrent(boolean on) {
		try {
			DB db = DBref.get();
			return db == null || db.getBoolSetting("igni", false) == on;
		} catch (Throwable e) {
			return true;
		}
	}

	/**
	 * Runs on the calling send thread and blocks it for five seconds; an interrupt drops the
	 * retry. The retry is skipped if a different state has been stored in the meantime, and
	 * otherwise it starts a new thread with doit set to true.
	 */
	private void retryLater(Context cntxt, boolean on, String from) {
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			return;
		}
		if (isCurrent(on)) {
			buildSendMessageToGate(cntxt, on, true, from);
		}
	}

	/**
	 * Null or empty input is ignored; otherwise the command is completed by finishGateCmd and
	 * queued for GATE_CONNECTION, and any insert failure, including a cleared reference, is only
	 * logged.
	 */
	public void sendToGate(String msg) {
		if(msg == null || msg.length() == 0) {
			Log.e(TAG, TAG + " sendToGate: empty/null String to send is ignored!");
			return;
		}

		String s = HelperFunctions.finishGateCmd(msg);
		try {
			DBref.get().insertToSend(s, 0, 3, 0, 0, PositionControlService.GATE_CONNECTION);
		} catch (Throwable e) {
			Log.e(TAG, TAG + " error inserting position to db to be send: ");
		}
	}

	private String getPackages(Context cntxt) {
		// The result starts with the Android release, then the device maker and model, each
		// section ending in |, followed by one entry per installed plugin.
		String w4fPackages = "android:" + Build.VERSION.RELEASE + "|device:" +  Build.MANUFACTURER + " " +  Build.MODEL + "|";
		ArrayList<PInfo> apps = getInstalledApps(cntxt, false);

		int sizei = apps.size();
		for(int i = 0; i < sizei; i++){
			PInfo newInfo = apps.get(i);
			w4fPackages += newInfo.prettyPrint();
		}
		return w4fPackages;
	}

	private ArrayList<PInfo> getInstalledApps(Context cntxt, boolean getSysPackages) {

		ArrayList<PInfo> res = new ArrayList<PInfo>();
		ArrayList<String> plugin_packages = null;

		try {
			// A failure or an empty list returns an empty result, so Text1 then carries only the
			// device prefix.
			plugin_packages = (ArrayList<String>) DBref.get().selectAllPackageNames();
		} catch (Exception e) {
			Log.e(TAG, TAG + " error loading installed Plugins from DB. String will not be send.", e);
		}

		if(plugin_packages == null || plugin_packages.isEmpty()) {
			Log.w(TAG, TAG + " Warning! No plugin packages found. One must be found at least!");

			return res;
		}

		PackageManager pm=cntxt.getPackageManager();

		for (String pack : plugin_packages) {

			// stored names carry a suffix after the last dot
			pack = pack.substring(0, pack.lastIndexOf("."));

			PackageInfo packageInfo = null;
			try {
				packageInfo= pm.getPackageInfo(pack,0);

				if(packageInfo != null) {
					Log.d(TAG, TAG + " plugin is installed: " + packageInfo.packageName + " V" + packageInfo.versionName);
				}

			} catch (PackageManager.NameNotFoundException e) {
				Log.w(TAG, TAG + " plugin " + pack + " seems not to be installed");
				continue;
			}

			if (packageInfo == null) {
				continue;
			}

			PInfo newInfo = new PInfo();
			newInfo.appname = packageInfo.applicationInfo.loadLabel(cntxt.getPackageManager()).toString();
			newInfo.pname = packageInfo.packageName;
			newInfo.versionName = packageInfo.versionName;
			newInfo.versionCode = packageInfo.versionCode;

			res.add(newInfo);
		}

		return res;
	}

	private class PInfo {
		private String appname = "";
		private String pname = "";
		private String versionName = "";
		private int versionCode = 0;

		/**
		 * Example: label "Nav", code 12 and name "1.2" give "Nav:12.1.2|".
		 */
		private String prettyPrint() {
			// entries are separated by |
			return appname + ":" + versionCode + "." + versionName + "|";
		}
	}

	/**
	 * Drops the database reference; later sends stop at the store step, and isCurrent then treats
	 * every retry as current.
	 */
	public void destroyRefs() {
		DBref = null;
	}
}
