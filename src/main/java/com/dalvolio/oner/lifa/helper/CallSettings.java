/*
 * Fetches this device's settings from the server and writes them into the shared settings
 * database. The constructor stores the context and credentials in static fields and binds to the
 * database service. Once the service connects, the map from old to new keys is loaded and a
 * downloadSettings task posts the credentials and the device ID. doInBackground parses the reply
 * and hands each entry to resetPreferences, and onPostExecute unbinds, broadcasts and toasts the
 * outcome, and restarts the main app if asked. Because the context, credentials and database
 * handle are static, a second instance overwrites the values of the first.
 */
package com.dalvolio.oner.lifa.helper;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.dalvolio.oner.lifa.R;
import com.dalvolio.oner.lifa.plugin.DB;
import com.dalvolio.oner.lifa.services.AppService;

import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class CallSettings {
	static String TAG = "CallSettings ";

	/**
	 * Set when the service connects and cleared when it disconnects; resetPreferences calls it
	 * from the background thread.
	 */
	public static DB dhelp;
	private static Context cntx;

	private boolean success = false;

	/**
	 * The same action as LifaSettings.SETTINGS; onPostExecute sends every outcome on it with a
	 * set_what extra naming the result.
	 */
	private final String SETTING = "com.dalvolio.oner.lifa.helper.GET_SETTINGS";
	private static String logKDNR;
	private static String logNAME;
	private boolean restart;

	/**
	 * Maps setting keys sent by the server to the keys used in the database; keys not found here
	 * are stored unchanged.
	 */
	private HashMap<String, String> newFromOldName = new HashMap<String, String>();

	private boolean delDebug = true;
	// button for login
	Button btnLogin;

	public CallSettings(Context cntx, String logKDNR, String logNAME,
			boolean restart) {
		CallSettings.cntx = cntx;
		CallSettings.logKDNR = logKDNR;
		CallSettings.logNAME = logNAME;
		this.restart = restart;

		Intent bindDB = new Intent("com.dalvolio.osk.DB");
		bindDB.setClassName("com.dalvolio.oner.lifa",
				"com.dalvolio.oner.lifa.db.DBShare");
		// Everything else is driven from the connection callback, so nothing is downloaded until
		// the service is bound.
		CallSettings.cntx.bindService(bindDB, svcDB, Context.BIND_AUTO_CREATE);

		Log.d(TAG, TAG + " onCreate finished");
	}

	private downloadSettings DS = null;


	/**
	 * Does nothing before the service connects, because the task is created only in
	 * onServiceConnected.
	 */
	public void cancel() {
		if (DS != null) {
			try {
				DS.cancel(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	private ServiceConnection svcDB = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, TAG + " DB onServiceConnect");
			dhelp = DB.Stub.asInterface(service);

			try {
				// The map is loaded before the task starts so that resetPreferences can rename
				// keys; if this fails the map stays empty and each key keeps the name it was sent
				// under.
				newFromOldName = (HashMap<String, String>) dhelp.getSettingInfo_NewByOldName();
				Log.d(TAG, TAG + " list newNames size=" + newFromOldName.size());
			} catch (Exception e) {
				e.printStackTrace();
			}

			DS = new downloadSettings();
			DS.execute("start");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, TAG + " DB onServiceDisconnected");
			dhelp = null;
			cntx.unbindService(svcDB);
		}
	};


	/**
	 * Writes one setting through the typed database setter chosen by the first letter of the type
	 * code, with H and M treated as S. Example: type I, key k and value 42 become setIntSetting
	 * with k's mapped new name, or k itself if it has none, and the number 42. A value that fails
	 * to parse is caught and that setting is skipped.
	 */
	private void resetPreferences(String tempDATENTYP, String tempKEY,
                                  String tempVALUE) {
		String strVALUE = tempVALUE;
		
		// The unlockkiosk value is stored as its MD5 hash; every other value has its single quotes
		// doubled.
		if (tempKEY != null && tempKEY.equals("unlockkiosk")) {
			strVALUE = KioskHelper.md5(strVALUE);
		} else {
			strVALUE = strVALUE.replace("'", "''");
		}

		String newKey = tempKEY;
		if (newFromOldName.containsKey(tempKEY)) {
			newKey = newFromOldName.get(tempKEY);
			Log.d(TAG, TAG + " Setting " + tempKEY + " is saved under new name " + newKey);
		} else {
			Log.d(TAG, TAG + " Setting " + tempKEY + " is saved under its old name!");
		}


		if (tempDATENTYP.startsWith("H")) {
			tempDATENTYP = "S";
		}
		if (tempDATENTYP.startsWith("M")) {
			tempDATENTYP = "S";
		}

		try {
			if (tempDATENTYP.startsWith("B")) {
				// blöder hack um es zu erkennen.
				boolean daty;

				// Only the exact text true counts as true; True or 1 both become false.
				if (strVALUE.equals("true")) {
					daty = true;
				} else {
					daty = false;
				}
				dhelp.setBoolSetting(newKey, daty);

			} else if (tempDATENTYP.startsWith("S")) {
				// jeder hack ist gut
				dhelp.setStringSetting(newKey, strVALUE);

			} else if (tempDATENTYP.startsWith("F")) {
				float daty = Float.parseFloat(strVALUE);
				dhelp.setFloatSetting(newKey, daty);

			} else if (tempDATENTYP.startsWith("I")) {
				int daty = Integer.parseInt(strVALUE);
				dhelp.setIntSetting(newKey, daty);

			} else if (tempDATENTYP.startsWith("L")) {
				long daty = Long.parseLong(strVALUE);
				dhelp.setLongSetting(newKey, daty);

			} else if (tempDATENTYP.startsWith("P")) {
				// predef. messages:
				// messages delemited by ~ 

				// autovalues when value was never saved before..
				if (strVALUE.equals("auto")) {
					// Default message list used when the server sends auto; the entries are
					// separated by ~.
					strVALUE = "LKW leer~muss warten~bitte um Rückruf~Bitte Auftrag nochmal schicken~Auftrag erhalten~Tankinfo~Beim Kunden angekommen~Beladung Beginn~Beladung Ende~Entladung Beginn~Entladung Ende~Komme zurück~Panne";
				}

				// A value that starts with true or false carries a leading flag entry, whose part
				// between = and the first ~ is logged and then dropped. Example: true=x~A~B logs x
				// and stores A~B.
				if (strVALUE.startsWith("true") || strVALUE.startsWith("false")) {
					String tankinfo = strVALUE.substring(strVALUE.indexOf("=") + 1, strVALUE.indexOf("~"));
					Log.d(TAG, TAG + "tanken: " + tankinfo);

					strVALUE = strVALUE.substring(strVALUE.indexOf("~") + 1);
				}

				try {
					dhelp.restPrDef(true, strVALUE);
					Log.d(TAG, TAG + " neue Vordef. Nachrichten: " + strVALUE);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class downloadSettings extends AsyncTask<String, String, String> {
		// Variable für die Rückgabe damit aff main entsprechend verzweigt
		// werden kann
		// 1 bis 5
		int dataDownResp = 3;
		HashMap<String, String> postParameters = null;

		/**
		 * Copied from the static fields when the task is created.
		 */
		String kd = logKDNR;
		String nam = logNAME;

		@Override
		public void onPreExecute() {
			TelephonyManager tm = (TelephonyManager) cntx.getSystemService(Context.TELEPHONY_SERVICE);
			String imei;
			try {

				// Without the phone-state permission a toast is shown and the method returns
				// before postParameters is built.
				if (ActivityCompat.checkSelfPermission(cntx, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
					imei = tm.getDeviceId();
				} else {
					Toast.makeText(cntx, cntx.getString(R.string.no_imei), Toast.LENGTH_LONG).show();
					return;
				}


			} catch (Exception e) {
				Log.e(TAG, TAG + " error getting imei of checking permission to do so or toasting error: " + e.getClass().getSimpleName());
				e.printStackTrace();
				// If reading the ID throws, the request is sent with an empty device ID.
				imei = "";
			}

			postParameters = new HashMap<String, String>();
			postParameters.put("kdnr", kd);
			postParameters.put("fzg", nam);
			postParameters.put("imei", imei);
			postParameters.put("order", "ein"); // handy ladbar

			if (AppService.DEBUG) {
				Log.d(TAG, TAG + " onPreExecute");
			}
		}

		@Override
		protected String doInBackground(String... arg0) {
			String response;
			try {
				CustomHttpClient HttpClient = new CustomHttpClient();
				String url = "https://admin.example/Login/DeviceLogin.ashx";

				response = HttpClient.executeHttpPost(url, postParameters);

				// A null reply, a 404 page and any exception all end as outcome 4 and return
				// before parsing.
				if (response == null) {
					String error = TAG
							+ " got null for response from "
							+ url;
					Log.d(TAG, TAG + " error = " + error);
					@SuppressWarnings("unused")
					ErrorHandling errorHandling = new ErrorHandling(cntx, error,
							delDebug);
					dataDownResp = 4;
					return null;
				}
				// the response carries setting values, some of them secret; log its size only
				Log.d(TAG, TAG + " response length = " + response.length());

				if (response != null
						&& response
								.contains("404 - File or directory not found.")) {
					String error = TAG + " err 2:\n" + response;
					Log.d(TAG, TAG + " mistake = " + error);
					@SuppressWarnings("unused")
					ErrorHandling errorHandling = new ErrorHandling(cntx, error,
							delDebug);
					dataDownResp = 4;
					return null;
				}
			} catch (Exception e) {
				String error = TAG + " err 3: ";
				for (int i = 0; i < e.getStackTrace().length; i++) {
					error = error + e.getStackTrace()[i].toString() + "\n";
				}
				Log.d(TAG, TAG + " mistake = " + error);
				@SuppressWarnings("unused")
				ErrorHandling errorHandling = new ErrorHandling(cntx, error,
						delDebug);
				dataDownResp = 4;
				return null;
			}

			response = response.trim();

			// The checks run in order, so a reply starting with NOT wins over the text checks, and
			// an empty reply also counts as a rejected login.
			if (response.startsWith("NOT")) {
				dataDownResp = 2;

			} else if (response.contains("wrong name")) {

				dataDownResp = 3;
			} else if (response.contains("wrong IMEI")) {

				dataDownResp = 5;
			} else if (response.equals("")) {

				dataDownResp = 2;
			} else {

				dataDownResp = 1;
				setSuccess(true);
				String key = "";
				String dtyp = "";

				try {
					SharedPreferences.Editor editor = cntx.getSharedPreferences("pre_db_settings", 0).edit();
					// Entries are separated by ; and each is a type letter plus key, then =, then
					// the value. The split happens at the first = only, so a value may itself
					// contain =. Example: bw4n_fullscreen=true gives type B (upper-cased), key
					// w4n_fullscreen and value true.
					String[] settings = response.split(";");
					for (int i = 0; i <= settings.length - 1; i++) {
						String strkomplett = settings[i];
						String[] temp = strkomplett.split("=", 2);

						if (temp != null) {
							if (temp.length >= 2) {
								// Entries whose key part is shorter than two characters, that is a
								// type letter plus at least one key character, are skipped.
								if (temp[0].length() >= 2) {

									dtyp = temp[0].substring(0, 1).toUpperCase();
									key = temp[0].substring(1);



									if (key.equals("minimal") || key.equals("w4n_fullscreen")) {
										// these are also written to the local shared preferences
										switch (dtyp) {
											case "B":
												Log.d(TAG, TAG + " writing special bool setting to default sharedprefences: key=" + key + " value=" + temp[1]);
												editor.putBoolean(key, temp[1].toLowerCase().equals("true"));
												break;
											case "I":
												Log.d(TAG, TAG + " writing special int setting to default sharedprefences: key=" + key + " value=" + temp[1]);
												editor.putInt(key, Integer.parseInt(temp[1]));
												break;
											case "S":
												Log.d(TAG, TAG + " writing special string setting to default sharedprefences: key=" + key + " value=" + temp[1]);
												editor.putString(key, temp[1]);
												break;
											default:
												break;
										}


									}



									try {
										// values marked to be set on the device are skipped
										if (temp[1].equals("am_Gerät_einzustellen")
												&& key.length() != 0 && temp[1].length() != 0) {

										} else {

											resetPreferences(dtyp, key, temp[1]);
										}

									} catch (Exception e) {
										// A failure on one entry is reported here and the loop
										// continues with the next.
										String error = TAG + " err 4: ";
										for (int hilf = 0; hilf < e.getStackTrace().length; hilf++) {
											error = error
													+ e.getStackTrace()[hilf]
													.toString() + "\n";
										}
										Log.d(TAG, TAG + " mistake = " + error);
										@SuppressWarnings("unused")
										ErrorHandling errorHandling = new ErrorHandling(
												cntx, error, delDebug);
									}
								}
							}
						}
					}

					if (editor != null) {
						// The local preferences are committed once, after all entries; an
						// exception earlier in this block loses every queued edit.
						editor.commit();
					}

				}
				catch (Exception e) {
					Log.e(TAG, TAG + " error writing setting to shared_prefs: " + key);
				}
			}
			return null;

		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Unbinds only while the service is still connected; onServiceDisconnected does its
			// own unbinding.
			if(dhelp != null && svcDB != null) {
				cntx.unbindService(svcDB);
			}
			Toast t;
			Intent intent;

			switch (dataDownResp) {
			case 1:
				setSuccess(true);
				intent = new Intent();
				intent.setAction(SETTING);
				intent.putExtra("set_what", "success");
				cntx.sendBroadcast(intent);
				t = Toast.makeText(cntx,
						cntx.getString(R.string.settings_success),
						Toast.LENGTH_LONG);
				t.show();
				// On restart the running app is first told to finish, then after a one-second
				// pause the main activity is started and START_ALL is broadcast, including to
				// stopped packages.
				if (restart) {
					Log.d(TAG, TAG + " restart1: finish signal..");

					Intent finishIntent = new Intent();
					finishIntent.setAction("com.dalvolio.oner.lifa.FINISH");
					finishIntent.putExtra("update", true);
					cntx.sendBroadcast(finishIntent);

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}


					Log.d(TAG, TAG + " restart2: start Lifa");
					Intent mainIntent = new Intent(Intent.ACTION_MAIN);
					mainIntent.setComponent(new ComponentName("com.dalvolio.oner.lifa", "com.dalvolio.oner.lifa.LiFa"));
					mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					cntx.startActivity(mainIntent);

					Log.d(TAG, TAG + " restart3: START_ALL signal");
					intent = new Intent();
					intent.setAction("com.dalvolio.oner.lifa.START_ALL");
					intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

					cntx.sendBroadcast(intent);

				}
				break;
			case 2:
				intent = new Intent();
				intent.setAction(SETTING);
				intent.putExtra("set_what", "false_login");
				cntx.sendBroadcast(intent);
				t = Toast.makeText(cntx, cntx.getString(R.string.false_login),
						Toast.LENGTH_LONG);
				t.show();
				break;
			case 3:
				intent = new Intent();
				intent.setAction(SETTING);
				intent.putExtra("set_what", "wrong_car");
				cntx.sendBroadcast(intent);
				t = Toast.makeText(cntx, cntx.getString(R.string.wrong_car),
						Toast.LENGTH_LONG);
				t.show();
				break;
			case 4:
				intent = new Intent();
				intent.setAction(SETTING);
				intent.putExtra("set_what", "tray_again");
				cntx.sendBroadcast(intent);
				t = Toast.makeText(cntx, "Settings: "
						+ cntx.getString(R.string.try_again),
						Toast.LENGTH_LONG);
				t.show();
				break;
			case 5:
				intent = new Intent();
				intent.setAction(SETTING);
				intent.putExtra("set_what", "wrong_imei");
				cntx.sendBroadcast(intent);
				t = Toast.makeText(cntx, cntx.getString(R.string.wrong_imei),
						Toast.LENGTH_LONG);
				t.show();
				break;

			// The task only ever sets 1 to 5, but any other code would show the wrong-name toast
			// without sending a broadcast.
			default:
				t = Toast.makeText(cntx, cntx.getString(R.string.wrong_car),
						Toast.LENGTH_LONG);
				t.show();

			}

		}


	}

}
