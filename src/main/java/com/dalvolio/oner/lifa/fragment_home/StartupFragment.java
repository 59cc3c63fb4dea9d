/*
 * Fragment whose view shows a minute clock, a status panel, five quick chat buttons, four driver
 * state buttons and a satellite view. A clock thread and a five second status checker read
 * settings through getDb() and pass view changes to the UI thread with runOnUiThread, and
 * broadcast receivers feed the same paths. onResume starts the threads, binds the GPS service and
 * registers receivers; onPause undoes each and nulls the fields so the next onResume repeats the
 * setup. Quick chat progress is kept in w4n_home_last_quickchat_btn: -1 none, the button index
 * while pending, plus 100 once answered, plus 200 on error.
 */
package com.dalvolio.oner.lifa.fragment_home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvolio.oner.lifa.R;
import com.dalvolio.oner.lifa.helper.SatelliteSignalView;
import com.dalvolio.oner.lifa.helper.SignalView;
import com.dalvolio.oner.lifa.plugin.GPS;
import com.dalvolio.oner.lifa.plugin.HelperFunctions;
import com.dalvolio.oner.lifa.plugin.ThemedFragment;
import com.dalvolio.oner.lifa.receiver.CangineDriverStati;
import com.dalvolio.oner.lifa.services.GpsService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * SuppressLint("NewApi") silences lint warnings for calls above the minimum API level, such as
 * View.setBackground used throughout this class.
 */
@SuppressLint("NewApi")
public class StartupFragment extends ThemedFragment {
	/**
	 * Static and shared by every instance: set when the GPS service connects and cleared on
	 * disconnect. While it is null the state button handlers throw inside their try and fall back
	 * to the device clock.
	 */
	public static GPS gps_service;
	/**
	 * Pause between two evalStatus ticks of the status checker thread, in milliseconds.
	 */
	private static final int INTERVAL_STATE_MS = 5000;

	public static final String TAG = "StartupFragment ";
	public String IMEI = "";
	public String gateAddress = "";

	private static boolean m_initLurSim = false;
	private static boolean m_isLurSim = false;
	private static String LUR_SIM_STATIC_TEXT = "06:02,04:12,00:27,00:16,00:00,00:18";
	private static String lurData = "";
	/**
	 * Labels for the status panel lines, reloaded as themed strings on every onCreateView and read
	 * by doSetLurText.
	 */
	private static String strDrive;
	private static String strWork;
	private static String strStandby;
	private static String strPause;
	private static String strNextPause;
	/**
	 * Broadcast action handled by the receiver from registerLurReceiver; each such broadcast
	 * triggers one extra evalStatus outside the five second rhythm.
	 */
	public static final String LurIntent = "com.dalvolio.service.driver.LurIntent";
	/**
	 * Action of the broadcasts that carry the MyDartInCmd command built by the four state buttons.
	 */
	private final String SEND = "com.dalvolio.oner.lifa.commu.gate.SEND";
	/**
	 * Seconds value last put into a state command; each state handler overwrites it before
	 * building its command.
	 */
	private long time = 0;
	/**
	 * UTC calendar reused by the state handlers; it is cleared and set to the current time before
	 * each read, so earlier values never carry over.
	 */
	private Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	/**
	 * Set after a quick chat is sent by long press; the next short click while the buttons are
	 * clickable skips the hint toast and clears the flag.
	 */
	boolean longclick = false;

	private Vibrator mVibrator;

	private Button drive;
	private Button work;
	private Button stand;
	private Button pause;

	private TextView lurView = null;
	private TextView statiView = null;
	private static SignalView mSignal;
	static SatelliteSignalView mSignalView;

	/**
	 * Last code chosen by evalStatus; -1 means nothing painted yet. onResume resets it so the
	 * first tick after resuming counts as a change and repaints.
	 */
	private int mCurrentState = -1;
	/**
	 * Status codes from evalStatus; every code except STATE_OK picks a message in doSetLurError,
	 * while STATE_OK goes to the text branch of evalStatus.
	 */
	private static final int STATE_TCP_OFF = 0;
	private static final int STATE_SDT_OLD = 1;
	private static final int STATE_TACHO_OFF = 2;
	private static final int STATE_DL_ACTIVE = 3;
	private static final int STATE_OK = 10;
	/**
	 * Refreshed from getIsCangine on every evalStatus run; it decides whether the tacho and server
	 * checks take part and whether the panel shows text or is hidden.
	 */
	private Boolean mCanginePresent = false;

	private void setIsCanginePresent() {
		// Queries the plugin check only while the field is still null, so an answer already held
		// is kept.
		if (mCanginePresent == null) {
			mCanginePresent = getIsCangine();
		}
		Log.w(TAG, TAG + " StartupFragment. IsCanginePresent? " + mCanginePresent);
	}

	private TextView clockView = null;
	/**
	 * Maps indices 0 to 4 to the five quick chat buttons; the same indices appear in the stored
	 * quick chat code, with 100 or 200 added for answered or error.
	 */
	SparseArray<Button> quickChatButtons = new SparseArray<Button>();
	private BroadcastReceiver DriverStatiReceiver = null;
	public static final String DRIVERSTATI_INTENT = "com.dalvolio.service.driver.STATI";

	public void logcatPlugins() {
		// log for cangine plugin
		Log.d(TAG, TAG + " plugins installed: ");
		// Probes plugin IDs 0 to 9; a failed lookup and a missing ID both log the text null for
		// that ID.
		for (int i = 0; i < 10; i++) {
			String s = null;
			try {
				s = getDb().selectPackageName(i);
			} catch (Throwable e) {
				Log.d(TAG, TAG + " error loading packages from db");
				e.printStackTrace();
			}
			if (s == null)
				s = "null";
			Log.d(TAG, TAG + " id=" + i + " pack=" + s);
		}
	}

	/**
	 * Clock format: hours and minutes, abbreviated weekday, then day.month.year with day and month
	 * unpadded, in the default locale.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm E d.M.yyyy");
	/**
	 * Wall clock time in milliseconds of the last status text paint; in a steady OK state the
	 * panel is only repainted when the stored server timestamp is newer.
	 */
	private long lastStatusDisplayed = -1;
	private Thread clockUpdate = null;
	private ServiceConnection svcGPS = null;
	private BroadcastReceiver LurReceiver = null;
	private Thread mStatusChecker = null;
	/**
	 * In-memory copy of w4n_home_last_quickchat_btn, reloaded from the database at several points
	 * before it is used.
	 */
	int lastQuickChat = -1;

	private boolean getIsLurSim() {
		// Without a database, and on any read error, the flag counts as off.
		if (getDb() == null)
			return false;

		try {
			return getDb().getBoolSetting("w4n_sim_lur_home", false);
		} catch (Exception e) {
			Log.e(TAG, TAG + " unable to read w4n_sim_lur_home from DB");
			return false;
		}
	}

	private void startClock() {
		// At most one clock thread runs; a second call while the first is alive does nothing.
		if (clockUpdate != null && clockUpdate.isAlive())
			return;

		clockUpdate = new Thread() {
			public void run() {
				boolean doBreak = false;
				Date now = new Date();

				long millisHigh = 60 * 1000;
				long millisVar = now.getSeconds() * 1000;
				// Aligns the first update with the next minute: at second 42 it sleeps 60000 -
				// 42000 = 18000 ms. Only whole seconds are subtracted, so the first tick lands up
				// to a second after the minute starts.
				long millisToNextMinute = millisHigh - millisVar;

				try {
					Thread.sleep(millisToNextMinute);
				} catch (InterruptedException e) {
					Log.d(TAG, TAG + " clockUpdate interrupted");
					doBreak = true;
				}
				// Updates every 60 s afterwards; an interrupt from onPause ends either sleep and
				// so the loop.
				while (!doBreak) {
					if (clockView != null) {
						try {
							// The Thread object is only used as a Runnable and never started, so
							// its run executes on the UI thread. If the fragment is detached the
							// call fails, is logged, and the loop tries again a minute later.
							getActivity().runOnUiThread(new Thread() {
								public void run() {
									clockView.setText(dateFormat.format(new Date()));
								}
							});
						} catch (Exception e) {
							Log.e(TAG, TAG + " exception doing startClock in runOnUiThread. should happen next time. " + e.getClass().getSimpleName());
							e.printStackTrace();
						}
					}

					try {
						Thread.sleep(60 * 1000);
					} catch (InterruptedException e) {
						Log.d(TAG, TAG + " clockUpdate interrupted");
						doBreak = true;
					}
				}
			}
		};
		clockUpdate.start();
	}

	private void registerLurReceiver() {
		// Registers once; onPause unregisters and nulls the field, which lets the next onResume
		// register again.
		if (LurReceiver != null)
			return;

		LurReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				intent.getStringExtra("driver_lur");
				evalStatus();
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(LurIntent);
		getActivity().registerReceiver(LurReceiver, filter);
	}

	private void startStatusTimer() {
		// At most one checker runs. It ends when interrupted, either through the flag checked
		// before each tick or through the exception thrown by the sleep.
		if (mStatusChecker != null && mStatusChecker.isAlive())
			return;

		mStatusChecker = new Thread() {
			public void run() {
				boolean doBreak = false;
				while (!Thread.currentThread().isInterrupted() && !doBreak) {
					if (mCanginePresent == null)
						setIsCanginePresent();

					Log.d(TAG, TAG + " statusChecker tick");
					evalStatus();

					int INTERVAL;
					INTERVAL = INTERVAL_STATE_MS;
					try {
						Thread.sleep(INTERVAL);
					} catch (Exception e) {
						doBreak = true;
					}
				}
			};
		};
		mStatusChecker.start();

	}

	/**
	 * Turns stored timestamps into one status code and repaints the panel on the UI thread when
	 * needed. Priority: gate traffic older than 180 s gives STATE_TCP_OFF; with the plugin
	 * present, tacho contact older than 25 s gives STATE_TACHO_OFF and server data older than 180
	 * s gives STATE_SDT_OLD, both replaced by STATE_DL_ACTIVE while a download runs; otherwise a
	 * running download gives STATE_DL_ACTIVE and anything else STATE_OK. Example: deltas 10000,
	 * 200000 and 30000 ms with the plugin and no download give STATE_TACHO_OFF, because the tacho
	 * test comes first.
	 */
	private void evalStatus() {
		// get times from db
		long now = new Date().getTime();
		long times[] = { 0, 0, 0 };
		// 0 -> TCP, 1 -> cangine_server_dart, 2 -> cangine_tacho_contact
		String dartCSV = "";
		boolean dlRunning = false;
		try {
			// A missing setting defaults to now and so counts as fresh. If the first read throws,
			// all three times stay 0, delta_tcp equals now and STATE_TCP_OFF follows.
			times[0] = getDb().getLongSetting("w4f_last_gate_incoming", new Date().getTime());
			times[1] = getDb().getLongSetting("cangine_last_server_dart", new Date().getTime());
			times[2] = getDb().getLongSetting("cangine_last_tacho_contact", new Date().getTime());
			dlRunning = getDb().getBoolSetting("cangine_dl_running", false);
			String state = getDb().getStringSetting("home_lur_connection_state", "");
			mCanginePresent = getIsCangine();

			state.endsWith("bt_off");

			if (mCanginePresent)
				dartCSV = getDb().getStringSetting("home_lur_display_string", "");
		} catch (Exception e) {
			Log.e(TAG, TAG + " Exception on getting times in evalStatus");
			Log.e(TAG, TAG + e.getLocalizedMessage() + e.getMessage());
			e.printStackTrace();
		}
		final boolean fDlRunning = dlRunning;
		final String fDartCSV = dartCSV;

		// differences to normal
		long delta_tcp = now - times[0];
		long delta_sdt = now - times[1];
		long delta_tacho = now - times[2];
		Log.d(TAG, TAG + " evalStatus. delta_tcp = " + delta_tcp + " delta_sdt = " + delta_sdt + " delta_tacho = " + delta_tacho);
		if (mCanginePresent)
			Log.d(TAG, TAG + " evalSttus dl running? " + fDlRunning + " csv: " + fDartCSV);
		int newstate = STATE_DL_ACTIVE;

		if (delta_tcp > 180000) {
			newstate = STATE_TCP_OFF;
		} else if (mCanginePresent && delta_tacho > 25000) {
			if (fDlRunning) {
				newstate = STATE_DL_ACTIVE;
			} else
				newstate = STATE_TACHO_OFF;
		} else if (mCanginePresent && delta_sdt > 180000) {
			if (fDlRunning) {
				newstate = STATE_DL_ACTIVE;
			} else
				newstate = STATE_SDT_OLD;
		} else if (fDlRunning) {
			newstate = STATE_DL_ACTIVE;
		} else
			newstate = STATE_OK;
		Log.d(TAG, TAG + " evalStatus. newstate=" + newstate + " old state=" + mCurrentState);
		final int fNewstate = newstate;
		// A changed state falls through to the repaint below. An unchanged state repaints only in
		// STATE_OK with the plugin present and server data newer than the last paint; every other
		// unchanged case returns without touching the views.
		if (mCurrentState != newstate) {
			mCurrentState = newstate;
		} else if (fNewstate == STATE_OK && times[1] > lastStatusDisplayed && mCanginePresent) {
			lastStatusDisplayed = new Date().getTime();

			Runnable refresh = new Runnable() {
				public void run() {
					// Rechecked on the UI thread, since another tick may change the state before
					// this runnable runs.
					if (mCurrentState == STATE_OK) {
						doSetLurText(fDartCSV);
					}
				}
			};

			try {
				getActivity().runOnUiThread(refresh);
			} catch (Exception e) {
				Log.e(TAG, TAG + " exception doing doSetLurText(2) in runOnUiThread. should happen next time. " + e.getClass().getSimpleName());
				e.printStackTrace();
			}
			return;
		} else
			return;

		// STATE_OK shows the panel text, or hides the panel when no plugin is present; every other
		// code shows its error message.
		if (newstate == STATE_OK) {
			try {
				getActivity().runOnUiThread(new Thread() {
					public void run() {
						if (mCanginePresent) {
							Log.d(TAG, TAG + " evalStatus: now displaying dart");
							doSetLurText(fDartCSV);
							lastStatusDisplayed = new Date().getTime();
						} else
							lurView.setVisibility(View.INVISIBLE);
					}
				});
			} catch (Exception e) {
				Log.e(TAG, TAG + " exception doing doSetLurText in runOnUiThread. should happen next time. " + e.getClass().getSimpleName());
				e.printStackTrace();
			}

		} else {
			try {
				getActivity().runOnUiThread(new Thread() {
					public void run() {
						Log.d(TAG, TAG + " evalStatus: now displaying error");
						doSetLurError(fNewstate);
					}
				});
			} catch (Exception e) {
				Log.e(TAG, TAG + " exception doing doSetLurError in runOnUiThread. should happen next time. " + e.getClass().getSimpleName());
				e.printStackTrace();
			}
		}

	}

	/**
	 * Expects six comma-separated fields: start, drive, work, pause, standby and next pause. For
	 * 06:02,04:12,00:27,00:16,00:00,00:18 the panel lists Start 06:02, drive 04:12, work 00:27,
	 * pause 00:16, standby 00:00 and next pause 00:18, with the drive, pause and next pause lines
	 * in the accent colour.
	 */
	private void doSetLurText(String strLur) {

		String str = "<br><font color=#27B1E4>";

		try {
			// Null and strings under 10 characters leave the panel as it is. A longer string with
			// fewer than six fields throws after visibility and background are already set; the
			// exception is caught and logged.
			if (strLur == null || strLur.length() < 10) {
				return;
			}

			String[] strings = strLur.split(",");

			lurView.setVisibility(View.VISIBLE);
			lurView.setBackground(getThemedDrawable(R.drawable.way4fleet_border));
			lurView.setGravity(Gravity.RIGHT);

			StringBuilder builder = new StringBuilder();
			String sStart = "Start: ";

			builder.append(sStart).append(strings[0]).append(str).append(strDrive).append(": ").append(strings[1]);
			builder.append("</font><br>").append(strWork).append(": ").append(strings[2]);
			builder.append("<br><font color=#27B1E4>").append(strPause).append(": ").append(strings[3]).append("</font>");
			builder.append("<br>").append(strStandby).append(": ").append(strings[4]);
			// A next pause value starting with a minus sign is shown in red instead of the accent
			// colour.
			str = strings[5].startsWith("-") ? "<br><font color=#FF0000>" : "<br><font color=#27B1E4>";
			builder.append(str).append(strNextPause).append(": ").append(strings[5]);
			builder.append("</font>");

			lurView.setText(Html.fromHtml(builder.toString()));
			lurView.refreshDrawableState();

		} catch (Exception e) {
			e.printStackTrace();

			Log.w(TAG, TAG + " Exception with strLur = " + strLur);
		}
	}

	/**
	 * Fills the panel with the message for a status code. STATE_TACHO_OFF and STATE_TCP_OFF use
	 * the highlighted border and bold two-part text in red; STATE_SDT_OLD and STATE_DL_ACTIVE use
	 * the normal border and yellow text. Any other code leaves the text empty.
	 */
	private void doSetLurError(int state) {
		String str = "";

		lurView.setVisibility(View.VISIBLE);
		lurView.setGravity(Gravity.CENTER_HORIZONTAL);

		switch (state) {
			case STATE_TACHO_OFF:
				lurView.setBackground(getThemedDrawable(R.drawable.way4fleet_border_highlight));
				str = "<font color=#CF2000><b>" + getThemedString(R.string.no_connection) + "<br></br>" + getThemedString(R.string.no_connection_bt) + "</b></font>";
				break;
			case STATE_TCP_OFF:
				lurView.setBackground(getThemedDrawable(R.drawable.way4fleet_border_highlight));
				str = "<font color=#CF2000><b>" + getThemedString(R.string.no_connection) + "<br></br>" + getThemedString(R.string.no_connection_tcp) + "</b></font>";
				break;
			case STATE_SDT_OLD:
				lurView.setBackground(getThemedDrawable(R.drawable.way4fleet_border));
				str = "<font color=#FFFF00><b>" + getThemedString(R.string.home_old_dart) + "</b></font>";
				break;
			case STATE_DL_ACTIVE:
				lurView.setBackground(getThemedDrawable(R.drawable.way4fleet_border));
				str = "<font color=#FFFF00><b>" + getThemedString(R.string.home_dl_running) + "</b></font>";
				break;
		}

		lurView.setText(Html.fromHtml(str));
		lurView.refreshDrawableState();
	}

	/**
	 * Returns true only when the SIM country and the network country are both known and differ and
	 * the data_roaming setting reads 0. Equal or unknown countries, an enabled setting or a
	 * missing setting give false. IMEI is also filled here when it is null.
	 */
	private boolean getRoamingNeededAndOff(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String simCountry = tm.getSimCountryIso();

		if (IMEI == null)
			IMEI = tm.getDeviceId();

		String towerCountry = tm.getNetworkCountryIso();

		if (simCountry == null || towerCountry == null)
			return false;

		if (simCountry.equals(towerCountry))
			return false;

		// user roaming
		try {
			if (Build.VERSION.SDK_INT >= 17) {
				int dataRoaming = Settings.Secure.getInt(context.getContentResolver(), "data_roaming");
				if (dataRoaming == 0)
					return true;
			} else {
				int dataRoaming = Settings.Secure.getInt(context.getContentResolver(), "data_roaming");
				if (dataRoaming == 0)
					return true;
			}
		} catch (Settings.SettingNotFoundException e) {
		}

		return false;
	}

	// checks whether the cangine plugin is registered and its app is installed
	private Boolean getIsCangine() {
		try {
			String cangineName = "com.dalvolio.oner.lifa.service.cangine.Cangine";
			String canginePackageName = "com.dalvolio.oner.lifa.service.cangine";

			// A null result means the database is not ready yet, unlike false, which stands for an
			// absent plugin or any error.
			if (getDb() == null)
				return null;
			int pluginRegistered = getDb().selectPackageID(cangineName);
			boolean cangineInstalled = false;
			Log.d(TAG, TAG + " cangine plugin ID: " + pluginRegistered);
			for (ApplicationInfo app : getActivity().getPackageManager().getInstalledApplications(0)) {
				// findout if cangine app package is found.
				if (app.packageName.equals(canginePackageName)) {
					Log.d(TAG, TAG + " found that cangine is installed (packagemanager)");
					cangineInstalled = true;
					break;
				}
			}

			// Both conditions are needed: the package must be installed and the plugin must have a
			// positive ID in the database; an ID of 0 or below counts as not registered.
			if (cangineInstalled && (pluginRegistered > 0))
				return true;
			else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// ## end logik

	// ## controll methods

	public void setStatiText(final String stat) {
		// The view work is posted to the UI thread, so callers need not be on it; errors inside
		// the posted block are dropped, and a failed post is logged.
		try {
			getActivity().runOnUiThread(new Thread() {

				public void run() {
					try {
						// the view stays hidden even when a text is set
						if (stat != null && stat.length() > 0) {
							statiView.setVisibility(View.GONE);
							Log.d(TAG, TAG + " TODO REPAIR ME! STATI: " + stat);
							statiView.setText(Html.fromHtml(stat));
							lurView.refreshDrawableState();
							getContentView().refreshDrawableState();
						} else
							statiView.setVisibility(View.GONE);
					} catch (Exception e) {

					}
				}

			});
		} catch (Exception e) {
			Log.e(TAG, TAG + " exception doing setStatiText in runOnUiThread. should happen next time. " + e.getClass().getSimpleName());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the shown text, or an empty string before onCreateView has found the view.
	 */
	public String getStatiText() {
		if (statiView != null)
			return statiView.getText().toString();
		else
			return "";
	}

	// ## lifecycle events

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives configuration changes, so fields keep their values while
		// onCreateView builds a new view hierarchy.
		setRetainInstance(true);
		Log.w(TAG, TAG + " onCreate() called");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.w(TAG, TAG + " onCreateView(..) called");

		strDrive = getThemedString(R.string.lur_drive);
		strWork = getThemedString(R.string.lur_work);
		strStandby = getThemedString(R.string.lur_standby);
		strPause = getThemedString(R.string.lur_pause);
		strNextPause = getThemedString(R.string.lur_next_pause);

		{

			TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			// Read on every view creation; getIMEI and getRoamingNeededAndOff only fetch it again
			// when it is null.
			IMEI = tm.getDeviceId();
		}

		setContentView(R.layout.startup_fragment, container);
		mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

		lurView = (TextView) findViewById(translateResId(R.id.lur)[0]);
		statiView = (TextView) findViewById(translateResId(R.id.stati)[0]);
		clockView = (TextView) findViewById(translateResId(R.id.clock)[0]);
		mSignalView = (SatelliteSignalView) findViewById(translateResId(R.id.sattellite_signalview)[0]);
		// Shown at once, because the clock thread first waits for the next minute boundary.
		clockView.setText(dateFormat.format(new Date()));
		clockView.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View v) {
				try {
					// Long pressing the clock opens the system date settings; a failure to start
					// them is only printed.
					startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				return true;
			}
		});

		drive = (Button) findViewById(translateResId(R.id.driving)[0]);
		work = (Button) findViewById(translateResId(R.id.working)[0]);
		stand = (Button) findViewById(translateResId(R.id.standbying)[0]);
		pause = (Button) findViewById(translateResId(R.id.pausing)[0]);

		// Slot order 0 to 4 defines the indices used in the stored quick chat code.
		quickChatButtons.put(0, (Button) findViewById(translateResId(R.id.butt1)[0]));
		quickChatButtons.put(1, (Button) findViewById(translateResId(R.id.butt2)[0]));
		quickChatButtons.put(2, (Button) findViewById(translateResId(R.id.butt3)[0]));
		quickChatButtons.put(3, (Button) findViewById(translateResId(R.id.butt4)[0]));
		quickChatButtons.put(4, (Button) findViewById(translateResId(R.id.butt5)[0]));

		Log.d(TAG, TAG + " onCreateView finished: " + toString());

		return getContentView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.w(TAG, TAG + " onActivityCreated(..) called");
	}

	@Override
	public void onAttach(Activity innerActivity) {
		super.onAttach(innerActivity);
		Log.w(TAG, TAG + " onAttach(..) called");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.w(TAG, TAG + " onDetach(..) called");
	}

	public String getIMEI() {
		// Fetched lazily, only when the field is null; an empty string counts as a value.
		if (IMEI == null)
			IMEI = ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

		return IMEI;
	}

	public String getGateAddress() {
		// Read from settings once and cached; while the value is empty, for example after a failed
		// read, every call tries again.
		if (gateAddress == null || gateAddress.length() == 0) {
			try {
				gateAddress = getDb().getStringSetting("w4n_server_url", "gate.fleet.example:30175");
			} catch (Throwable e) {
				Log.e(TAG, TAG + " error getting w4n_server_url setting");
				e.printStackTrace();
			}
		}

		return gateAddress;
	}

	/**
	 * Builds the quick chat buttons from the settings and restores their state; it runs from both
	 * onResume and onDbReady. It only acts when w4n_home_buttons_on is set and the button map is
	 * filled. Listeners are set, not added, so repeated calls replace the handlers instead of
	 * stacking them. Any exception ends the method early and is logged.
	 */
	private void fillQuickChatButtons() {
		try {
			if (getDb().getBoolSetting("w4n_home_buttons_on", false)) {
				if (quickChatButtons == null || quickChatButtons.size() == 0)
					return;

				lastQuickChat = getDb().getIntSetting("w4n_home_last_quickchat_btn", -1);

				// Restores the last state: 100 or more marks the answered or failed button, while
				// 0 to 99 means a message is still pending, so the buttons are locked and the
				// delay starts again.
				if (lastQuickChat >= 100)
					reactivateButtons(lastQuickChat);
				else if (lastQuickChat >= 0) {
					quickChatClickable = false;
					startQuickChatReactivation(lastQuickChat);
				}

				// Texts are separated by ~. An empty setting still yields one empty element, so
				// button 0 is shown blank and the answer receiver is registered.
				String chatted[] = getDb().getStringSetting("w4n_home_buttons_text", "").split("~");
				int len = chatted.length;

				if (len > 0) {
					startQuickChatAnsweredReceiver();
				}

				for (int i = 0; i < len; i++) {
					final String text = chatted[i];
					Log.d(TAG, TAG + "but_" + i + " val: " + text);

					quickChatButtons.get(i).setText(chatted[i]);
					quickChatButtons.get(i).setVisibility(View.VISIBLE);

					final int iFinal = i;
					// Long press while unlocked sends: it stores the index and text, locks the
					// buttons, vibrates 100 ms and queues the chat command, and some texts queue
					// an extra WDtour command. While locked, a long press is ignored during the
					// delay; afterwards, on the pending button, it offers to cancel.
					quickChatButtons.get(i).setOnLongClickListener(new OnLongClickListener() {
						public boolean onLongClick(View v) {
							if (quickChatClickable) {
								try {
									// Stored before the lock starts, because the reactivation
									// thread and fillQuickChatButtons read this setting to restore
									// the state.
									getDb().setIntSetting("w4n_home_last_quickchat_btn", iFinal);
									getDb().setStringSetting("w4n_home_last_quickchat_text", text);
								} catch (Exception e) {
									Log.e(TAG, TAG + " set w4n_home_last_quickchat_btn exception");
								}
								startQuickChatReactivation(iFinal);

								mVibrator.vibrate(100);
								try {
									getDb().insertToSend(HelperFunctions.buildChatCmd(text, getIMEI(), new Date()), 0, 3, 0, 0, getGateAddress());
								} catch (Throwable e) {
									Log.e(TAG, TAG + " error writing quickchat to send table: " + e.getClass().getSimpleName());
									e.printStackTrace();
								}

								// The phrase groups are checked in order and only the first match
								// queues an extra command, with codes 3, 2, 10, 11 and 12 for the
								// five groups.
								if (text.contains("LKW leer") || text.contains("Entladung End") || text.contains("Entl. End")) {
									try {
										getDb().insertToSend(HelperFunctions.finishGateCmd("FRCMD," + getIMEI() + ",WDtour,,3"), 0, 3, 0, 0, getGateAddress());
									} catch (Throwable e) {
										Log.e(TAG, TAG + " error on sending wdtour,,3 cmd for LKW leer");
										e.printStackTrace();
									}
								} else if (text.contains("Auftrag erhalten")) {
									try {
										getDb().insertToSend(HelperFunctions.finishGateCmd("FRCMD," + getIMEI() + ",WDtour,,2"), 0, 3, 0, 0,
												getGateAddress());
									} catch (Throwable e) {
										Log.e(TAG, TAG + " error on sending wdtour,,2 cmd for Auftrag erhalten");
										e.printStackTrace();
									}
								} else if (text.contains("Bel. Begin") || text.contains("Beladung Begin")) {
									try {
										getDb().insertToSend(HelperFunctions.finishGateCmd("FRCMD," + getIMEI() + ",WDtour,,10"), 0, 3, 0, 0, getGateAddress());
									} catch (Throwable e) {
										Log.e(TAG, TAG + " error on sending wdtour,,10 cmd for Beladung Begin");
										e.printStackTrace();
									}
								} else if (text.contains("Bel. End") || text.contains("Beladung End")) {
									try {
										getDb().insertToSend(HelperFunctions.finishGateCmd("FRCMD," + getIMEI() + ",WDtour,,11"), 0, 3, 0, 0, getGateAddress());
									} catch (Throwable e) {
										Log.e(TAG, TAG + " error on sending wdtour,,11 cmd for Beladung End");
										e.printStackTrace();
									}
								} else if (text.contains("Entl. Begin") || text.contains("Entladung Begin")) {
									try {
										getDb().insertToSend(HelperFunctions.finishGateCmd("FRCMD," + getIMEI() + ",WDtour,,12"), 0, 3, 0, 0, getGateAddress());
									} catch (Throwable e) {
										Log.e(TAG, TAG + " error on sending wdtour,,12 cmd for Entladung Begin");
										e.printStackTrace();
									}
								}
								longclick = true;
							} else {
								if (QuickChatReactivationThread != null && QuickChatReactivationThread.isAlive())
									return true;

								try {
									// Reloaded so the check below sees the value stored by the
									// answer receiver or the cancel dialog.
									lastQuickChat = getDb().getIntSetting("w4n_home_last_quickchat_btn", -1);
								} catch (Exception e) {
									Log.e(TAG, TAG + " set w4n_home_last_quickchat_btn exception");
								}

								// a long click on the pending button offers to cancel it
								if (lastQuickChat == iFinal)
									showCancelQuickChatDialog();
							}
							return true;
						}
					});

					// Short click: if this button carries the answered (index + 100) or error
					// (index + 200) mark, the mark is cleared to -1 and the button restored; the
					// hint toast follows either way. Example: with 202 stored, tapping button 2
					// clears it and tapping button 1 leaves it.
					quickChatButtons.get(i).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (quickChatClickable) {
								if (!longclick) {
									if (lastQuickChat >= 100) {
										if (lastQuickChat == iFinal + 200 || lastQuickChat == iFinal + 100) {
											lastQuickChat = -1;
											try {
												getDb().setIntSetting("w4n_home_last_quickchat_btn", lastQuickChat);
											} catch (Exception e) {
												e.printStackTrace();
											}
											setButtonToNormal(iFinal);
										}
									}

									Toast.makeText(getActivity(), getThemedString(R.string.msg_send_long), Toast.LENGTH_LONG).show();
								}
								longclick = false;
							}
						}
					});
				}
			}

			doBoschHackForParking();
		} catch (Exception e) {
			Log.w(TAG, TAG + e.getClass().getName() + ":");
			e.printStackTrace();
		}
	}

	/**
	 * Confirming clears the stored code to -1 and unlocks all buttons; reactivateButtons(-1) marks
	 * no button because no index equals -1. Declining only closes the dialog.
	 */
	private void showCancelQuickChatDialog() {
		new AlertDialog.Builder(getActivity()).setTitle(getThemedString(R.string.home_chat_abort_title)).setMessage(getThemedString(R.string.home_chat_abort_text))
				.setIcon(getThemedDrawable(R.drawable.ic_launcher)).setNegativeButton(getThemedString(R.string.home_chat_abort_neg), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(getThemedString(R.string.home_chat_abort_pos), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						try {
							getDb().setIntSetting("w4n_home_last_quickchat_btn", -1);
							reactivateButtons(-1);
							quickChatClickable = true;
						} catch (Exception e) {
							e.printStackTrace();
						}

						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * How long the buttons stay locked after a send before the stored code is checked again, in
	 * milliseconds.
	 */
	private static long QUICK_CHAT_DEACTIVATION_MS = 3000;
	private static long QUICK_CHAT_ARRIVED_MS = 3000;
	/**
	 * Non-null while the lock delay runs and set back to null on the UI thread afterwards. While
	 * it is alive, long presses and the answer receiver leave the buttons untouched.
	 */
	private Thread QuickChatReactivationThread = null;
	private Thread QuickChatOkHighlight_Thread = null;
	/**
	 * Gates every quick chat input; false while a message is pending.
	 */
	boolean quickChatClickable = true;

	/**
	 * Locks all buttons, highlights the chosen one and dims the rest, then waits
	 * QUICK_CHAT_DEACTIVATION_MS on a background thread. Afterwards, on the UI thread, an answered
	 * or error code below the button count plus 200 unlocks through reactivateButtons; any other
	 * stored value keeps the lock. Example with five buttons: 103 unlocks with button 3 marked
	 * answered, while 2 keeps the lock.
	 */
	private void startQuickChatReactivation(int iFinal) {
		if (quickChatButtons == null || iFinal > quickChatButtons.size()) {
			Log.d(TAG, TAG + " keine QuickChatButtons oder outOfRange");
			return;
		}
		// button aktivieren
		quickChatClickable = false;
		for (int i = 0; i < quickChatButtons.size(); i++) {
			Button b = quickChatButtons.get(i);
			b.setClickable(false);
			if (i == iFinal) {
				b.setBackground(getThemedDrawable(R.drawable.way4fleet_border_highlight));
				b.setSelected(true);
				b.setTextColor(Color.BLACK);
				b.setClickable(false);
			} else {
				b.setSelected(false);
				b.setBackground(getThemedDrawable(R.drawable.way4fleet_border_transparent));
				b.setTextColor(Color.argb(64, 255, 255, 255));
			}
		}
		QuickChatReactivationThread = new Thread() {
			@Override
			public void run() {
				try {
					if (getActivity() == null)
						return;
					Thread.sleep(QUICK_CHAT_DEACTIVATION_MS);
					getActivity().runOnUiThread(new Thread() {
						public void run() {
							try {
								lastQuickChat = getDb().getIntSetting("w4n_home_last_quickchat_btn", -1);
							} catch (Exception e) {
							}
							if (lastQuickChat > 0) {
								if (lastQuickChat >= 100 && lastQuickChat < (quickChatButtons.size() + 200)) {
									reactivateButtons(lastQuickChat);
								} // if AntwortErhalten
							} // if lastQuickChat gespeichert
							QuickChatReactivationThread = null;
						}
					});
				} catch (Exception e) {

				}

			}

		};
		QuickChatReactivationThread.start();
	}

	/**
	 * Unlocks every button and decodes the code: 200 or more marks index code - 200 with the error
	 * border, 100 or more marks code - 100 with the answered border, and smaller values are used
	 * as the index directly with the answered border. Example: 203 gives button 3 the error
	 * border, 101 gives button 1 the answered border, and -1 marks none. Every unmarked button
	 * goes back to normal.
	 */
	private void reactivateButtons(int iFinal) {
		// alles normalisieren
		int index = iFinal;
		boolean isError = false;
		if (quickChatButtons == null)
			Log.e(TAG, TAG + " reactivateButtons: button Array ist null");
		if (iFinal >= 200) {
			isError = true;
			index = index - 200;
		} else if (iFinal >= 100) {
			index = index - 100;
		}
		quickChatClickable = true;
		for (int i = 0; i < quickChatButtons.size(); i++) {
			Button b = quickChatButtons.get(i);
			b.setClickable(true);
			b.setSelected(false);
			b.setActivated(false);
			b.setTextColor(Color.WHITE);
			if (index == i)
				if (isError)
					b.setBackground(getThemedDrawable(R.drawable.way4fleet_border_frerr));
				else
					b.setBackground(getThemedDrawable(R.drawable.way4fleet_border_answered));
			else
				setButtonToNormal(i);
		}
	}

	/**
	 * Indices past the last button are ignored. The change is posted to the UI thread, so it lands
	 * after the current UI task, not during this call.
	 */
	private void setButtonToNormal(final int iFinal) {
		if (quickChatButtons == null || iFinal > quickChatButtons.size() - 1)
			return;

		try {
			getActivity().runOnUiThread(new Thread() {
				public void run() {
					Button b = quickChatButtons.get(iFinal);
					b.setClickable(true);
					b.setBackground(getThemedDrawable(R.drawable.way4fleet_border_button));
					b.setActivated(false);
					b.setSelected(false);
				}
			});
		} catch (Exception e) {
			Log.e(TAG, TAG + " exception on setButtonToNormal (runOnUi):" + e.getClass().getSimpleName());
			e.printStackTrace();
		}
	}

	private BroadcastReceiver quickChatAnsweredReceiver = null;

	/**
	 * Registers once. Each broadcast carries a button code in its extra, -1 by default; the code
	 * is written to the setting when it differs and the read did not fall back to -2. The buttons
	 * are then repainted, unless the code is negative or the lock delay is running. A failed
	 * registration leaves the field null, so the next call tries again.
	 */
	private void startQuickChatAnsweredReceiver() {
		if (quickChatAnsweredReceiver != null)
			return;

		BroadcastReceiver br = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					lastQuickChat = intent.getIntExtra("w4n_home_last_quickchat_btn", -1);
					Log.d(TAG, TAG + " onReceive w4n_home_last_quickchat_btn button nr" + lastQuickChat);
					try {
						int lastsetting = getDb().getIntSetting("w4n_home_last_quickchat_btn", -2);
						if (lastsetting > -2) {
							if (lastsetting != lastQuickChat) {
								getDb().setIntSetting("w4n_home_last_quickchat_btn", lastQuickChat);
							}
						}
					} catch (Throwable e) {
						Log.e(TAG, TAG + " unable to load w4n_home_last_quickchat_btn to check status");
						e.printStackTrace();
					}
				}

				if (quickChatButtons != null && lastQuickChat >= 0) {
					if (QuickChatReactivationThread != null && QuickChatReactivationThread.isAlive())
						return;

					reactivateButtons(lastQuickChat);
				}
			}
		};

		try {
			getActivity().registerReceiver(br, new IntentFilter("com.dalvolio.oner.lifa.home.quickanswer"));
			quickChatAnsweredReceiver = br;
		} catch (Exception e) {
			Log.e(TAG, TAG + " error registering quickChatAnsweredReceiver ");
			quickChatAnsweredReceiver = null;
			e.printStackTrace();
		}
		Log.d(TAG, TAG + " receiver for com.dalvolio.oner.lifa.home.quickanswer registered");
	}

	// insert lur buttons
	private void insertLURbuttons() {
		// The four state buttons are shown and wired only when w4n_lur_home is set. The stored
		// last state, one of D, W, S or P, starts out red, bold italic and not clickable.
		boolean buttons_on = false;

		try {
			buttons_on = getDb().getBoolSetting("w4n_lur_home", false);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		if (buttons_on) {
			drive.setVisibility(View.VISIBLE);
			work.setVisibility(View.VISIBLE);
			stand.setVisibility(View.VISIBLE);
			pause.setVisibility(View.VISIBLE);

			cal.clear();
			cal.setTime(new Date());

			String lstate = "";

			try {
				lstate = getDb().getStringSetting("w4n_lur_last", "");
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			if (lstate.length() > 0) {
				if (lstate.equals("D")) {
					drive.setClickable(false);
					drive.setTextColor(getThemedColor(R.color.red));
					drive.setTypeface(null, Typeface.BOLD_ITALIC);
					drive.setAlpha(0.8f);
				} else if (lstate.equals("W")) {
					work.setClickable(false);
					work.setTextColor(getThemedColor(R.color.red));
					work.setTypeface(null, Typeface.BOLD_ITALIC);
					work.setAlpha(0.8f);
				} else if (lstate.equals("S")) {
					stand.setClickable(false);
					stand.setTextColor(getThemedColor(R.color.red));
					stand.setTypeface(null, Typeface.BOLD_ITALIC);
					stand.setAlpha(0.8f);
				} else if (lstate.equals("P")) {
					pause.setClickable(false);
					pause.setTextColor(getThemedColor(R.color.red));
					pause.setTypeface(null, Typeface.BOLD_ITALIC);
					pause.setAlpha(0.8f);
				}
			}

			// Each state handler stores its letter, marks its own button as current and resets the
			// other three, then broadcasts FRCMD,IMEI,MyDartInCmd,,driver ID,letter,seconds on
			// SEND. An empty or unreadable driver ID is replaced by the IMEI.
			drive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					String dart = "";
					String lur = "D";

					try {
						getDb().setStringSetting("w4n_lur_last", lur);
					} catch (Exception e) {
						Log.e(TAG, TAG + " Exception beim Speichern von w4n_lur_last: " + e.getClass().getSimpleName());
					}

					drive.setClickable(false);
					work.setClickable(true);
					stand.setClickable(true);
					pause.setClickable(true);

					drive.setAlpha(0.8f);
					drive.setTextColor(getThemedColor(R.color.red));
					drive.setTypeface(null, Typeface.BOLD_ITALIC);
					work.setAlpha(1.0f);
					work.setTextColor(getThemedColor(R.color.black));
					work.setTypeface(null, Typeface.NORMAL);
					stand.setAlpha(1.0f);
					stand.setTextColor(getThemedColor(R.color.black));
					stand.setTypeface(null, Typeface.NORMAL);
					pause.setAlpha(1.0f);
					pause.setTextColor(getThemedColor(R.color.black));
					pause.setTypeface(null, Typeface.NORMAL);

					cal.clear();
					cal.setTime(new Date());
					long ldshift = 0;

					try {
						dart = getDb().getStringSetting("w4n_driver_id", "");
						// Prefers the GPS service time in seconds. When it is 0 or the service
						// call throws, for example while gps_service is null, device time minus
						// the shift is used: 5000000 ms with a shift of 2000000 ms gives 3000 s.
						// If getShiftTime itself threw, the shift is still 0.
						ldshift = gps_service.getShiftTime();
						time = gps_service.getTime() / 1000;
						if (time == 0)
							time = (cal.getTimeInMillis() - ldshift) / 1000;
					} catch (Exception e) {
						time = (cal.getTimeInMillis() - ldshift) / 1000;
					}

					if (dart.length() == 0)
						dart = IMEI;

					Intent intent = new Intent();

					intent.setAction(SEND);
					dart = "FRCMD," + IMEI + ",MyDartInCmd,," + dart + "," + lur + "," + time;
					intent.putExtra("dart", dart);
					getActivity().sendBroadcast(intent);
				}
			});

			work.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					String dart = "";
					String lur = "W";
					long ldshift = 0;

					try {
						getDb().setStringSetting("w4n_lur_last", lur);
					} catch (Exception e) {
						Log.e(TAG, TAG + " RemoteException beim Speichern von w4n_lur_last: " + e.getClass().getSimpleName());
					}

					drive.setClickable(true);
					work.setClickable(false);
					stand.setClickable(true);
					pause.setClickable(true);

					drive.setAlpha(1.0f);
					drive.setTextColor(getThemedColor(R.color.black));
					drive.setTypeface(null, Typeface.NORMAL);
					work.setAlpha(0.8f);
					work.setTextColor(getThemedColor(R.color.red));
					work.setTypeface(null, Typeface.BOLD_ITALIC);
					stand.setAlpha(1.0f);
					stand.setTextColor(getThemedColor(R.color.black));
					stand.setTypeface(null, Typeface.NORMAL);
					pause.setAlpha(1.0f);
					pause.setTextColor(getThemedColor(R.color.black));
					pause.setTypeface(null, Typeface.NORMAL);

					cal.clear();
					cal.setTime(new Date());

					try {
						dart = getDb().getStringSetting("w4n_driver_id", "");
						ldshift = gps_service.getShiftTime();
						time = gps_service.getTime() / 1000;
						if (time == 0)
							time = (cal.getTimeInMillis() - ldshift) / 1000;
					} catch (Exception e) {
						time = (cal.getTimeInMillis() - ldshift) / 1000;
					}

					if (dart.length() == 0)
						dart = IMEI;

					Intent intent = new Intent();

					intent.setAction(SEND);
					dart = "FRCMD," + IMEI + ",MyDartInCmd,," + dart + "," + lur + "," + time;
					intent.putExtra("dart", dart);
					getActivity().sendBroadcast(intent);
				}
			});

			stand.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					String dart = "";
					String lur = "S";
					long ltime = 0;

					try {
						getDb().setStringSetting("w4n_lur_last", lur);
					} catch (Exception e) {
						Log.e(TAG, TAG + " Exception beim Speichern von w4n_lur_last:" + e.getClass().getSimpleName());
					}

					drive.setClickable(true);
					work.setClickable(true);
					stand.setClickable(false);
					pause.setClickable(true);

					drive.setAlpha(1.0f);
					drive.setTextColor(getThemedColor(R.color.black));
					drive.setTypeface(null, Typeface.NORMAL);
					work.setAlpha(1.0f);
					work.setTextColor(getThemedColor(R.color.black));
					work.setTypeface(null, Typeface.NORMAL);
					stand.setAlpha(0.8f);
					stand.setTextColor(getThemedColor(R.color.red));
					stand.setTypeface(null, Typeface.BOLD_ITALIC);
					pause.setAlpha(1.0f);
					pause.setTextColor(getThemedColor(R.color.black));
					pause.setTypeface(null, Typeface.NORMAL);

					cal.clear();
					cal.setTime(new Date());

					try {
						dart = getDb().getStringSetting("w4n_driver_id", "");
						// Unlike the other three handlers, no shift is read here, so the fallback
						// is plain device time in seconds.
						time = gps_service.getTime() / 1000;
						if (time == 0)
							time = (cal.getTimeInMillis() - ltime) / 1000;
					} catch (Exception e) {
						time = (cal.getTimeInMillis() - ltime) / 1000;
					}

					if (dart.length() == 0)
						dart = IMEI;

					Intent intent = new Intent();
					intent.setAction(SEND);
					dart = "FRCMD," + IMEI + ",MyDartInCmd,," + dart + "," + lur + "," + time;
					intent.putExtra("dart", dart);
					getActivity().sendBroadcast(intent);
				}
			});

			pause.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					String dart = "";
					String lur = "P";
					long ldshift = 0;

					try {
						getDb().setStringSetting("w4n_lur_last", lur);
					} catch (Exception e) {
						Log.e(TAG, TAG + " Exception beim Speichern von w4n_lur_last:" + e.getClass().getSimpleName());
					}

					drive.setClickable(true);
					work.setClickable(true);
					stand.setClickable(true);
					pause.setClickable(false);

					drive.setAlpha(1.0f);
					drive.setTextColor(getThemedColor(R.color.black));
					drive.setTypeface(null, Typeface.NORMAL);
					work.setAlpha(1.0f);
					work.setTextColor(getThemedColor(R.color.black));
					work.setTypeface(null, Typeface.NORMAL);
					stand.setAlpha(1.0f);
					stand.setTextColor(getThemedColor(R.color.black));
					stand.setTypeface(null, Typeface.NORMAL);
					pause.setAlpha(0.8f);
					pause.setTextColor(getThemedColor(R.color.red));
					pause.setTypeface(null, Typeface.BOLD_ITALIC);

					cal.clear();
					cal.setTime(new Date());

					try {
						dart = getDb().getStringSetting("w4n_driver_id", "");
						ldshift = gps_service.getShiftTime();
						time = gps_service.getTime() / 1000;
						if (time == 0)
							time = (cal.getTimeInMillis() - ldshift) / 1000;
					} catch (Exception e) {
						time = (cal.getTimeInMillis() - ldshift) / 1000;
					}

					if (dart.length() == 0)
						dart = IMEI;

					Intent intent = new Intent();
					intent.setAction(SEND);
					dart = "FRCMD," + IMEI + ",MyDartInCmd,," + dart + "," + lur + "," + time;
					intent.putExtra("dart", dart);
					getActivity().sendBroadcast(intent);
				}
			});
		}
	}

	private Thread park_sim_thread = null;
	private Button park_sim_btn = null;

	@Override
	public void onStart() {
		super.onStart();
		Log.w(TAG, TAG + " onStart() called.");
	}

	/**
	 * Each step here has a counterpart in onPause. The status timer only starts when the database
	 * is already there; otherwise onDbReady starts it. A failed registration is logged and leaves
	 * its field null, which onPause then skips.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mCurrentState = -1;

		startClock();

		if (getDb() != null)
			startStatusTimer();

		// start gpsservice
		svcGPS = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
				gps_service = GPS.Stub.asInterface(paramIBinder);
				Log.d(TAG, TAG + " GPS_Filter onServiceConnect");
			}

			@Override
			public void onServiceDisconnected(ComponentName paramComponentName) {
				gps_service = null;
				getActivity().unbindService(svcGPS);
			}
		};

		Intent intent = new Intent("com.dalvolio.osk.GPS_Filter");
		intent.setClassName("com.dalvolio.oner.lifa", "com.dalvolio.oner.lifa.services.GpsService");

		try {
			getActivity().bindService(intent, svcGPS, Context.BIND_AUTO_CREATE);
		} catch (Throwable e) {
			Log.e(TAG, TAG + " error registering svcGPS: " + e.getClass().getSimpleName());
			e.printStackTrace();
			svcGPS = null;
		}

		gpsSTAT = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				paintNew();
			}
		};

		IntentFilter intentFil = new IntentFilter();
		intentFil.addAction("com.dalvolio.oner.lifa.services.gps.STATUSCHANGED");
		try {
			getActivity().registerReceiver(gpsSTAT, intentFil);
		} catch (Throwable e) {
			Log.e(TAG, TAG + " error registering gpsSTAT: " + e.getClass().getSimpleName());
			e.printStackTrace();
			gpsSTAT = null;
		}

		DriverStatiReceiver = new CangineDriverStati(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DRIVERSTATI_INTENT);
		try {
			getActivity().registerReceiver(DriverStatiReceiver, intentFilter);
		} catch (Throwable e) {
			Log.e(TAG, TAG + " error registering DriverStatiReceiver: " + e.getClass().getSimpleName());
			e.printStackTrace();
			DriverStatiReceiver = null;
		}

		registerLurReceiver();
		fillQuickChatButtons();

		Log.w(TAG, TAG + "onResume finished");
	}

	private BroadcastReceiver gpsSTAT = null;

	/**
	 * Interrupts the running threads so their sleeps end, then unregisters and unbinds. Each step
	 * has its own try block, so one failure does not skip the rest. Every field is nulled even on
	 * failure, so the guards in the register methods let the next onResume set everything up
	 * again.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (clockUpdate != null && clockUpdate.isAlive())
			clockUpdate.interrupt();

		if (mStatusChecker != null && mStatusChecker.isAlive())
			mStatusChecker.interrupt();

		if (park_sim_thread != null && park_sim_thread.isAlive())
			park_sim_thread.interrupt();

		try {
			if (gpsSTAT != null) {
				getActivity().unregisterReceiver(gpsSTAT);
				gpsSTAT = null;
			}
		} catch (Exception e) {
			Log.d(TAG, TAG + " gpsSTAT schon unregistert");
			gpsSTAT = null;
		}

		try {
			if (svcGPS != null) {
				getActivity().unbindService(svcGPS);
				svcGPS = null;
			}
		} catch (Exception erre) {
			Log.d(TAG, TAG + " svcGPS schon unregistert");
			svcGPS = null;
		}

		try {
			if (LurReceiver != null) {
				getActivity().unregisterReceiver(LurReceiver);
				LurReceiver = null;
			}
		} catch (Exception e) {
			Log.d(TAG, TAG + " LurReceiver schon unregistert");
			LurReceiver = null;
		}

		try {
			if (DriverStatiReceiver != null) {
				getActivity().unregisterReceiver(DriverStatiReceiver);
				DriverStatiReceiver = null;
			}
		} catch (Exception e) {
			Log.d(TAG, TAG + " DriverStatiReceiver schon unregistert");
			DriverStatiReceiver = null;
		}

		try {
			if (quickChatAnsweredReceiver != null) {
				getActivity().unregisterReceiver(quickChatAnsweredReceiver);
				quickChatAnsweredReceiver = null;
			}
		} catch (Exception e) {
			Log.d(TAG, TAG + "schon unregistert");
			quickChatAnsweredReceiver = null;
		}

		mSignal = null;
		Log.w(TAG, TAG + " onStop finished: " + toString());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.w(TAG, TAG + " onDestroy finished: " + toString());
	}

	/**
	 * Picks one of two fixed background values for the satellite view, depending on whether
	 * GpsService reports any satellite in fix, and requests a redraw with postInvalidate, which
	 * may be called from any thread. Without a view nothing happens.
	 */
	private void paintNew() {
		int inSky = GpsService.inSky;
		int inFix = GpsService.inFix;
		String sky = String.valueOf(GpsService.inSky);
		String fix = String.valueOf(GpsService.inFix);

		if (mSignalView != null) {
			if (inSky < 10)
				sky = "0" + sky;
			if (inFix < 10)
				fix = "0" + fix;

			if (inFix > 0)
				SatelliteSignalView.setBackground(-5987164);
			else
				SatelliteSignalView.setBackground(-5987148);

			mSignalView.postInvalidate();
		}
	}

	/**
	 * Runs the database-dependent setup: first the status timer, whose guard ignores a second
	 * start while its thread lives, then the quick chat and state buttons.
	 */
	@Override
	public void onDbReady() {
		Log.w(TAG, TAG + " onDbReady");
		startStatusTimer();
		fillQuickChatButtons();
		insertLURbuttons();
	}

	@Override
	public String getPluginMainPackage() {
		return "com.dalvolio.oner.lifa";
	}

	public void doBoschHackForParking() {}

	final void setBtnByState_SimParking(Boolean disable) {}

	final void setTimer_SimParking(long seconds) {}

}
