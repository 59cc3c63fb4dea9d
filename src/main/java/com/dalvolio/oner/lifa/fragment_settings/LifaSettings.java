/*
 * Shows the visible settings in a list and lets the user fetch new settings from the server. Once
 * the database handle exists (in onResume or onDbReady), fillLists reads the visible settings into
 * the static listData and fills in display names. It then puts installed version rows in front of
 * them, and only after that does Initialice attach the adapter and the two buttons. The fetch
 * button shows a spinner and creates a CallSettings, which broadcasts its result on the SETTINGS
 * action. The receiver, registered in onResume and removed in onStop, closes the spinner and
 * rebuilds the view, while the other button returns to the login screen.
 */
package com.dalvolio.oner.lifa.fragment_settings;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.dalvolio.oner.lifa.LogIn;
import com.dalvolio.oner.lifa.R;
import com.dalvolio.oner.lifa.helper.CallSettings;
import com.dalvolio.oner.lifa.helper.StringResourceHelper;
import com.dalvolio.oner.lifa.listadapter.SettingsAdapter;
import com.dalvolio.oner.lifa.plugin.SharedSettingsObject;
import com.dalvolio.oner.lifa.plugin.ThemedFragment;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class LifaSettings extends ThemedFragment {
	private final static String TAG = "LifaSettings ";
	/**
	 * Static and public, so it outlives this instance; fillLists replaces it on each load and
	 * insertPluginVersions adds version rows at its front.
	 */
	public static ArrayList<SharedSettingsObject> listData;

	private Button getSet;
	private Button toUpdate;
	/**
	 * The loader most recently started by the fetch button; the spinner's cancel listener uses it
	 * to stop the running download.
	 */
	private CallSettings settingsLoader = null;

	/**
	 * Used by onCreateView; setInflater may replace it, and otherwise the inflater handed to
	 * onCreateView is kept until onDestroyView clears it.
	 */
	public LayoutInflater altInflater;

	private ListView lv1;
	/**
	 * CallSettings sends its result on this action, so the text must match CallSettings.SETTING
	 * for the receiver to fire.
	 */
	public static final String SETTINGS = "com.dalvolio.oner.lifa.helper.GET_SETTINGS";
	private IntentFilter settings;
	/**
	 * Static so that the receiver and the click handler reach the same spinner; a new fetch
	 * dismisses the previous one before replacing it.
	 */
	static ProgressDialog progressDialog;


	// here receiving from Lifa Intend
	private BroadcastReceiver Settings = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, TAG + " settings comes");
			// CallSettings sends this action for success and for every failure alike, so the
			// spinner closes on any outcome; switchFragment(null) then rebuilds the view.
			progressDialog.cancel();
			// just rebuild (just update display)
			switchFragment(null);

		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// anmelden des Receivers
		if (settingsLoader == null) {
			Log.d(TAG, TAG + " TODO settingsloader ist null");
		}
		// A new filter is built on each resume; the receiver is registered here and unregistered
		// in onStop, so results are only handled between those two calls.
		settings = new IntentFilter();
		settings.addAction(LifaSettings.SETTINGS);
		getActivity().registerReceiver(Settings, settings);

		// Without a database handle the list stays empty until onDbReady calls fillLists.
		if (getDb() != null) {
			fillLists();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment instance is kept across configuration changes, so its fields survive, while
		// the activity-bound inflater is dropped in onDestroyView.
		setRetainInstance(true);

		Log.d(TAG, TAG + " onCreate finished");
	}

	@Override
	public View onCreateView(LayoutInflater inflaterParameter, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		super.onCreateView(inflaterParameter, container, savedInstanceState);
		if (altInflater == null) {
			altInflater = inflaterParameter;
		}
		// Views are only looked up here; Initialice attaches the adapter and listeners later and
		// needs lv1 and both buttons to be non-null, so fillLists must run after this method.
		View view = altInflater.inflate(R.layout.settings, container, false);
		lv1 = (ListView) view.findViewById(R.id.lvSettings);
		getSet = (Button) view.findViewById(R.id.btSettingsNew);
		toUpdate = (Button) view.findViewById(R.id.btn_update);

		Log.d(TAG, TAG + " before fillLists");
		// Hinweis: Wenn die DB geladen ist, muss fillLists() aufgerufen werden
		return view;
	}

	private void Initialice() {

		// einrichtung Listview
		SettingsAdapter settingsAdapter = new SettingsAdapter(this);
		lv1.setAdapter(settingsAdapter);

		getSet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Fallback values that are passed on when the database lookups below fail.
				String logKDNR = "Mustermann";
				String logNAME = "Teststellung";


				// Dismisses any spinner left over from an earlier fetch before the shared static
				// reference is overwritten.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog
						.setMessage(getActivity().getResources()
								.getString(R.string.settings_loading));
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								// Cancelling the spinner also cancels the running download task
								// through CallSettings.cancel.
								if (settingsLoader != null) {
									try {
										settingsLoader.cancel();
									} catch (Exception e) {
										e.printStackTrace();
									}
									progressDialog.dismiss();
								}
							}
						});
				progressDialog.show();


				try {
					logNAME = getDb().getStringSetting(
							"w4n_lizenz_lizenznehmer", "Teststellung");
					logKDNR = getDb().getStringSetting("w4n_lizenz_auth",
							"Mustermann");

				} catch (Exception e) {
					e.printStackTrace();
				}

				// The constructor binds to the database service and starts the download itself;
				// the result returns through the SETTINGS broadcast, and true asks for an app
				// restart after success.
				settingsLoader = new CallSettings(getActivity(),
						logNAME, logKDNR, true);

			}
		});

		toUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					// Opens the login screen and finishes the current activity, so the back key
					// does not return here.
					Intent mainIntent = new Intent(getActivity()
							, LogIn.class);
					getActivity().startActivity(mainIntent);
					getActivity().finish();
				} catch (Exception e) {
					Log.e(TAG, TAG + " exception on update button click (starting LogIn activity): " + e.getMessage());
					e.printStackTrace();
				}

			}
		});

	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			// This throws when the receiver is not registered, for example after a failed
			// registration; the catch only logs it.
			getActivity().unregisterReceiver(Settings);
		} catch (Exception e) {
			Log.d(TAG, TAG + "schon unregistert");
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// the inflater belongs to the current activity and is taken anew in onCreateView
		altInflater = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, TAG + " onDestroy finished");
	}

	/**
	 * Adds one row per package name stored in the database, showing the installed version.
	 * Example: the stored name a.b.c.D is cut at its last dot to a.b.c, looked up in the package
	 * manager, and shown as "Plugin D Version". A name ending in LiFa gets a fixed base-app label
	 * instead. A package that is not installed keeps the fixed error text as its value; only a
	 * null or empty versionName skips the row.
	 */
	private void insertPluginVersions() {

		ArrayList<String> allPlugins = new ArrayList<>();

		try {
			allPlugins = (ArrayList<String>) getDb().selectAllPackageNames();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (allPlugins == null || allPlugins.isEmpty()) {
			Log.e(TAG, TAG + " selectAllPackageNames() returned no plugins!");
			return;
		}

		for (int i = 0; i < allPlugins.size(); i++) {
			String packageName = allPlugins.get(i);
			Log.d(TAG, TAG + " plugin name: " + packageName);
			String versionName = "Fehler beim auslesen";
			try {
				PackageManager manager = getActivity().getPackageManager();

				// the stored name carries an extra last segment; strip it to get the package
				String packageNameShort = packageName.substring(0, packageName.lastIndexOf("."));
				Log.d(TAG, TAG + " packageName: " + packageNameShort);

				PackageInfo info = manager.getPackageInfo(packageNameShort, 0);
				versionName = info.versionName;

			} catch (PackageManager.NameNotFoundException e1) {
			}

			if (versionName == null || versionName.length() <= 0)
				continue;

			// convert version name in pseudo-readable language:
			if (packageName.endsWith("LiFa")) {
				// basis app:
				String displayName = "way4fleet Version";
				packageName = displayName;

			} else {
				// otherwise it is probably a plugin:
				// split by point:
				String[] splitPackageName = packageName.split("\\.");
				if (splitPackageName == null || splitPackageName.length == 0) {
					Log.e(TAG, TAG + " could not split: 0 splits with \".\"");
				} else {
					String pluginName = splitPackageName[splitPackageName.length - 1];
					String displayName = "Plugin " + pluginName + " Version";
					packageName = displayName;
				}
			}

			// create object:
			SharedSettingsObject ssoVer = new SharedSettingsObject(3);
			ssoVer.strID = packageName;
			ssoVer.strValue = versionName;
			ssoVer.strDescription = "";
			ssoVer.strDisplayName = packageName;
			ssoVer.iOriginPlugin = 0;
			ssoVer.iModifier = 1;

			// insert first in array list:
			listData.add(0, ssoVer);

		}

	}



	// bekommt die Daten aus DB
	private void fillLists() {
		// Only logs; the read below then throws and is caught, which leaves listData as it was.
		if (getDb() == null) {
			Log.e(TAG, TAG + " MainActivity.dhelp is null!");
		}

		// read visible settings from database:
		try {
			listData = (ArrayList<SharedSettingsObject>) getDb().getAllVisibleSettings();
			Log.d(TAG, TAG + " got " + listData.size() + " Settings from DB");

		} catch (Exception e) {
			Log.e(TAG, TAG + " Exception on reading visible Settings from DB");
			e.printStackTrace();
		}

		// fill in display names and descriptions
		for (SharedSettingsObject sso : listData) {
			// The setting ID serves as the display name and an empty string as the description
			// when no matching string resource is found.
			sso.strDisplayName = StringResourceHelper.getSettingDisplayName(getActivity(), sso.strID, sso.strID);
			sso.strDescription = StringResourceHelper.getSettingDescription(getActivity(), sso.strID, "");
			Log.d(TAG, TAG + " adding displayName and description for Setting " + sso.strID);
		}

		// Version rows are added after the name lookup, so they keep their own labels; Initialice
		// runs last so the adapter gets the complete list.
		insertPluginVersions();

		Initialice();

	}

	// für die Änderung des LayoutInflater
	public void setInflater(LayoutInflater inflater) {
		altInflater = inflater;
	}

	// Hiermit wird festgelegt, das die Daten bereist geladen sind und diesen
	// Fragment zur Verfügung stehen
	@Override
	public void onDbReady() {
		fillLists();
	}

	@Override
	public String getPluginMainPackage() {
		return "com.dalvolio.oner.lifa";
	}

}
