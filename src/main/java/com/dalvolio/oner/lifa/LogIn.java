/*
 * An activity that asks for a licensee and an authorization value, then checks them against a
 * login server. It builds its layout only after both the bound database service and the resource
 * manager report ready; whichever of the two callbacks arrives second calls onInitReady. A login
 * click shows a spinner, starts a CallSettings request and stores the entered values. A SETTINGS
 * broadcast reporting success runs downloadData, which posts the credentials and device ID and
 * turns the reply into a numeric code. onPostExecute then either opens Downloader with the
 * returned plugin data, shows a toast, or restarts LiFa.
 */
package com.dalvolio.oner.lifa;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvolio.oner.lifa.helper.CallSettings;
import com.dalvolio.oner.lifa.helper.CustomHttpClient;
import com.dalvolio.oner.lifa.helper.ErrorHandling;
import com.dalvolio.oner.lifa.plugin.DB;
import com.dalvolio.oner.lifa.plugin.ThemedActivity;
import com.dalvolio.oner.lifa.helper.ResourceManager;

import java.util.HashMap;

public class LogIn extends ThemedActivity {

	/**
	 * Action matched by the IntentFilter registered in onCreate; the Settings receiver reacts only
	 * to broadcasts with this action.
	 */
	public static final String SETTINGS	= "com.dalvolio.oner.lifa.helper.GET_SETTINGS";
	Button btnLogin, backBtn;
	TextView tvIMEI;
	EditText etKdNr, etAuth;
	/**
	 * Static so the nested task and the receiver can reach it. It is set in onServiceConnected and
	 * cleared in onServiceDisconnected.
	 */
	public static DB dhelp;
	/**
	 * Recreated in every onCreate. It is shown by the login click and cancelled only by the
	 * Settings receiver.
	 */
	static ProgressDialog progressDialog;
	static String TAG = "LogIn ";
	private IntentFilter settings;

	// starts the data download once the settings request reports success
	private BroadcastReceiver Settings = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, TAG + " settings comes");
			progressDialog.cancel();
			Log.d(TAG, TAG + "LifaSettings Broadcast comes with: "
					+ intent.getStringExtra("set_what"));
			if (intent.getStringExtra("set_what").equals("success")) {
				new downloadData().execute("start");
				Log.d(TAG, TAG + "downloader started");
			}

		}
	};
	/**
	 * Text and selection restored from saved instance state. A null value means onInitReady falls
	 * back to the stored setting instead.
	 */
	String orientationChangeLizenznehmer = null;
	String orientationChangeAuth = null;
	int ocLizenznehmerSelectionStart = 0;
	int ocAuthSelectionStart = 0;
	int ocLizenznehmerSelectionEnd = 0;
	int ocAuthSelectionEnd = 0;
	/**
	 * When true, the back key just finishes instead of opening MainActivity.
	 */
	boolean isFirstStart = false;
	IBinder m_DbBinder = null;

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // The views exist only after onInitReady has run, so state saved earlier than that stores
        // nothing.
        if (etKdNr == null || etAuth == null)
            return;
        String lizenznehmer = etKdNr.getText().toString();
        String authorization = etAuth.getText().toString();
        if (lizenznehmer != null && lizenznehmer.length() > 0) {
            outState.putString("oc_lizenznehmer", lizenznehmer);
            outState.putInt( "oc_lizenznehmer_selection_start", etKdNr.getSelectionStart());
            outState.putInt( "oc_lizenznehmer_selection_end", etKdNr.getSelectionEnd());
        }
        if (authorization != null && authorization.length() > 0) {
            outState.putString("oc_auth", authorization);
            outState.putInt("oc_auth_selection", ocAuthSelectionStart);
            outState.putInt("oc_auth_selection_start", etAuth.getSelectionStart());
            outState.putInt("oc_auth_selection_end", etAuth.getSelectionEnd());
        }
    }

	@Override
	public void onResManagerReady() {
		// Pairs with dbReady: whichever readiness callback finds the other flag already set builds
		// the UI.
		resReady = true;
		if (dbReady)
			onInitReady();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An already initialized resource manager counts as ready, so the service connection alone
		// can trigger onInitReady.
		if (ResourceManager.getIsInitialized())
			resReady = true;

        if (savedInstanceState != null) {
        	if (savedInstanceState.containsKey("oc_lizenznehmer")) {
        		orientationChangeLizenznehmer = savedInstanceState.getString("oc_lizenznehmer");
        		ocLizenznehmerSelectionStart = savedInstanceState.getInt("oc_lizenznehmer_selection_start");
        		ocLizenznehmerSelectionEnd = savedInstanceState.getInt("oc_lizenznehmer_selection_end");
        	}

        	if (savedInstanceState.containsKey("oc_auth")) {
        		orientationChangeAuth = savedInstanceState.getString("oc_auth");
        		ocAuthSelectionStart = savedInstanceState.getInt("oc_auth_selection_start");
        		ocAuthSelectionEnd = savedInstanceState.getInt("oc_auth_selection_end");
        	}
        }

		Intent daemonIntent = new Intent("com.dalvolio.osk.DB");
		// An explicit class name makes the bind target the DBShare service in this package rather
		// than resolving by action.
		daemonIntent.setClassName("com.dalvolio.oner.lifa",
				"com.dalvolio.oner.lifa.db.DBShare");

		// BIND_AUTO_CREATE starts the service if needed. dhelp stays unset until
		// svcDB.onServiceConnected fires.
		bindService(daemonIntent, svcDB, BIND_AUTO_CREATE);

		settings = new IntentFilter();
		settings.addAction(SETTINGS);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(Settings, settings);

		progressDialog = new ProgressDialog(LogIn.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Loading... ");
		// Not cancelable, so the spinner stays until the Settings receiver cancels it.
		progressDialog.setCancelable(false);

		Log.d(TAG, TAG + " onCreate finished");
	}

	public void onInitReady() {
		setContentView(inflateLayout(getPackageName(), R.layout.getlizens, null, false));

        if (HelpingMethods.isRotationLocked(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// translateResId returns an array, and only its first element is used as the view ID.
		backBtn = (Button) findViewById(translateResId(getPackageName(), R.id.buttCancel)[0]);
		etKdNr = (EditText) findViewById(translateResId(getPackageName(), R.id.editName)[0]);
		etAuth = (EditText) findViewById(translateResId(getPackageName(), R.id.editPW)[0]);
		btnLogin = (Button) findViewById(translateResId(getPackageName(), R.id.buttLoginSend)[0]);
		tvIMEI = (TextView) findViewById(translateResId(getPackageName(), R.id.textLoginIMEI)[0]);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice = tm.getDeviceId();
		tvIMEI.setText("IMEI = " + tmDevice);

		// The "isfiststart" extra hides the cancel button and switches back-key handling to a
		// plain finish.
		if (getIntent() != null && getIntent().getBooleanExtra("isfiststart", false)) {
			backBtn.setVisibility(View.INVISIBLE);
			isFirstStart = true;
		}

		// Fallback values. They are kept if a settings read throws, because the catch only prints
		// the trace.
		String tempLizenznehmer = "Teststellung";
		String tempAuth = "Mustermann";
		if (orientationChangeLizenznehmer != null) {
			tempLizenznehmer = orientationChangeLizenznehmer;
		} else {
			try {
				tempLizenznehmer = dhelp.getStringSetting("w4n_lizenz_lizenznehmer", "Teststellung");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (orientationChangeAuth != null) {
			tempAuth = orientationChangeAuth;
		} else {
			try {
				tempAuth = dhelp.getStringSetting("w4n_lizenz_auth", "Mustermann");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			dhelp.getBoolSetting("licenseExpiredFlag", true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		etKdNr.setText(tempLizenznehmer);
		// An end of 0 counts as no saved selection. For example, text "abc" with start 1 and end 3
		// is restored as is, while end 0 selects all only if the field has focus.
		if (ocLizenznehmerSelectionEnd > 0) {
			etKdNr.setSelection(ocLizenznehmerSelectionStart,
					ocLizenznehmerSelectionEnd);
		} else if (etKdNr.hasFocus()) {
			etKdNr.selectAll();
		}
		etAuth.setText(tempAuth);
		if (ocAuthSelectionEnd > 0) {
			etAuth.setSelection(ocAuthSelectionStart, ocAuthSelectionEnd);
		} else if (etAuth.hasFocus()) {
			etAuth.selectAll();
		}

		final Context cnt = getBaseContext();
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The spinner stays up until a SETTINGS broadcast reaches the receiver.
				progressDialog.show();
				new CallSettings(cnt, etKdNr.getText().toString(), etAuth.getText()
						.toString(), false);
				try {
					// The entered values are stored as soon as the request is started, whatever
					// the server later answers.
					dhelp.setStringSetting("w4n_lizenz_lizenznehmer", etKdNr.getText().toString());
					dhelp.setStringSetting("w4n_lizenz_auth", etAuth.getText().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Reuses the first-start handling for an intent delivered to an existing instance. backBtn
		// may still be null if the layout has not been built yet.
		if (intent != null && intent.getBooleanExtra("buttCancel", false)) {
			if(backBtn != null)
				backBtn.setVisibility(View.INVISIBLE);
			isFirstStart = true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unbinding and unregistering each have their own try, so a failure in one does not skip
		// the other.
		try {
			unbindService(svcDB);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			unregisterReceiver(Settings);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, TAG + " onDestroy finished");
	}

	@Override
	public void onBackPressed() {
		if (isFirstStart) {
			finish();
		} else {
			Intent mainIntent = new Intent(this, MainActivity.class);
			startActivity(mainIntent);
			finish();
		}
	}

	public void onBackClick(View v) {
		// Public and taking a View, so a layout can bind it as a click handler. Unlike
		// onBackPressed, it ignores isFirstStart.
		Intent mainIntent = new Intent(this, MainActivity.class);
		startActivity(mainIntent);
		finish();
	}

	public class downloadData extends AsyncTask<String, String, String> {

		/**
		 * Result code read by onPostExecute. 1 is success; 2 is a rejected login or a failure to
		 * store the date; 3 is a wrong name; 4 is a 404 page; 5 is an exception. Starting at 3
		 * means an unrecognized reply shows the wrong-car message.
		 */
		int dataDownResp = 3;
		String[] resArr = null;
		String kd = etKdNr.getText().toString();
		String nam = etAuth.getText().toString();
		HashMap<String, String> postParameters = null;

		@Override
		public void onPreExecute() {

			// onPreExecute runs on the UI thread, so it can read the EditTexts before the
			// background work starts.
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String tmDevice = tm.getDeviceId();

			postParameters = new HashMap<String, String>();
			postParameters.put("kdnr", etKdNr.getText().toString());
			postParameters.put("fzg", etAuth.getText().toString());
			postParameters.put("imei", tmDevice);
			postParameters.put("order", "update");

			Log.d(TAG, TAG + "onpreEcecute");
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				CustomHttpClient httpClient = new CustomHttpClient();
				Log.d(TAG, TAG + "LogURL: http://admin.vendor.example/Login/DeviceLogin.ashx");
				String response = httpClient.executeHttpPost(
						"http://admin.vendor.example/Login/DeviceLogin.ashx",
						postParameters);
				Log.d(TAG, TAG + " response = " + response);

				// The 404 text is checked on the raw reply, before trimming.
				if (response.contains("404 - File or directory not found.")) {
					String mistake = TAG + " err 4:\n" + response;
					Log.d(TAG, TAG + " mistake = " + mistake);
					new ErrorHandling(getBaseContext(), mistake, true);
					dataDownResp = 4;
					return null;
				}

				response = response.toString().trim();

				// The reply is a semicolon list. For example, "success;A;B;C" splits into
				// {"success","A","B","C"}: index 1 is stored as the license end, index 2 as
				// plugins and index 3 as ftp.
				if (response.startsWith("success")) {
					dataDownResp = 1;
					resArr = null;
					resArr = response.split(";");
					if (resArr.length < 3) {
						Log.e(TAG, TAG
								+ " config array length < 3! (resArr)");
					}
					try {
						dhelp.setStringSetting("w4n_lizenz_bis", resArr[1]);
					} catch (Exception e) {
						// A storage failure turns a successful reply into code 2.
						dataDownResp = 2;
						String mistake = TAG + " err 3: ";
						for (int i = 0; i < e.getStackTrace().length; i++)
							mistake += e.getStackTrace()[i].toString() + "\n";
						Log.d(TAG, TAG + " mistake = " + mistake);
						new ErrorHandling(getBaseContext(), mistake, true);
					}

				} else if (response.startsWith("NOT")) {
					// Prefix match, so "NOT" followed by anything counts as a rejected login.
					dataDownResp = 2;
				} else if (response.contains("wrong name")) {
					// Matched anywhere in the reply, and only when the earlier prefixes did not
					// match.
					dataDownResp = 3;
				}

			} catch (Exception e) {
				// The stack trace is joined line by line into the message handed to ErrorHandling.
				String mistake = TAG + " err 2: ";
				for (int i = 0; i < e.getStackTrace().length; i++)
					mistake += e.getStackTrace()[i].toString() + "\n";
				Log.d(TAG, TAG + " mistake = " + mistake);
				new ErrorHandling(getBaseContext(), mistake, true);
				dataDownResp = 5;
			}

			return null;

		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);

			// Runs on the UI thread, so toasts and starting activities are allowed here.
			switch (dataDownResp) {
			case 1:
				try {
					// The plugin list is saved and also passed to Downloader along with the ftp
					// field.
					dhelp.setStringSetting("plugins", resArr[2]);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent down = new Intent(LogIn.this, Downloader.class);
				down.putExtra("plugins", resArr[2]);
				down.putExtra("ftp", resArr[3]);
				startActivity(down);
				finish();
				break;
			case 2:
				Toast.makeText(getApplicationContext(),
						getString(getPackageName(), R.string.false_login), Toast.LENGTH_SHORT)
						.show();
				break;
			case 3:
				Toast.makeText(getApplicationContext(),
						getString(getPackageName(), R.string.wrong_car), Toast.LENGTH_SHORT)
						.show();
				break;
			case 4:
				Toast.makeText(getApplicationContext(),
                        getString(getPackageName(), R.string.try_again), Toast.LENGTH_SHORT)
						.show();
				// A 404 page sends the user back to LiFa instead of leaving them on this screen.
				Intent inn = new Intent(LogIn.this, LiFa.class);
				startActivity(inn);
				finish();
				break;
			case 5:
				Toast.makeText(getApplicationContext(),
						getString(getPackageName(), R.string.connect_fail), Toast.LENGTH_SHORT)
						.show();
				break;
			// Shows the same message as code 3.
			default:
				Toast.makeText(getApplicationContext(),
						getString(getPackageName(), R.string.wrong_car), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	}

	private boolean dbReady = false;
	private boolean resReady = false;

	private ServiceConnection svcDB = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, TAG + " DB onServiceConnect");
			m_DbBinder = service;
			// Wraps the binder in the AIDL proxy used for all setting reads and writes.
			dhelp = DB.Stub.asInterface(service);
			dbReady = true;
			if (resReady)
				onInitReady();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing dhelp means later setting calls cannot use the stale proxy.
			dhelp = null;
			unbindService(svcDB);
		}
	};

	@Override
	public IBinder getDbBinder() {
		return m_DbBinder;
	}

}
