/*
 * Binds to DBShare on create. Once connected, it registers an SmsReceiver that gets this service
 * as both its DB and wake-up callback. onStartCommand runs the service in the foreground from
 * Android O on, and a start carrying OnPowerConnected clears the three static slumber flags.
 * restartFleetControl is static, so timer threads can call it without an instance.
 */
package com.dalvolio.oner.lifa.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.dalvolio.oner.lifa.LiFa;
import com.dalvolio.oner.lifa.R;
import com.dalvolio.oner.lifa.db.DBShare;
import com.dalvolio.oner.lifa.receiver.SmsReceiver;

import callbacks.DbServiceCallback;
import callbacks.WakeUpCallback;

/**
 * Fleet control, started when power is connected: takes the gate's SMS commands (SmsReceiver),
 * keeps the deep-slumber state that the power and delivery code read, and restarts the app.
 */
public class Way4FleetControlService extends Service implements DbServiceCallback, WakeUpCallback {

	private static final String TAG = "w4f2:FleetControl";

	/**
	 * These static flags are shared with other code in the process; wakeUp is the only place here
	 * that clears them.
	 */
	public static boolean isDeepSlumber = false;
	public static boolean deepSlumberPending = false;
	public static boolean fullDeepSlumber = false;

	private DBShare.DbBinder db = null;
	private SmsReceiver smsReceiver = null;

	private final ServiceConnection svcDB = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			db = (DBShare.DbBinder) service;
			// The receiver is made only after binding, because before that getDbService returns
			// null and isReady returns false.
			smsReceiver = new SmsReceiver(Way4FleetControlService.this, Way4FleetControlService.this);
			IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
			filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
			// System-high priority puts this receiver ahead of lower-priority receivers of the
			// same SMS broadcast.
			registerReceiver(smsReceiver, filter);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The SMS receiver stays registered, but isReady now returns false until the DB binds
			// again.
			db = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Intent i = new Intent("com.dalvolio.osk.DB");
		// The explicit class name makes the bind go to DBShare in this app's package.
		i.setClassName("com.dalvolio.oner.lifa", DBShare.class.getName());
		bindService(i, svcDB, Context.BIND_AUTO_CREATE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Runs on every start; creating a channel with an existing id adds no second channel.
			NotificationChannel channel = new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
			startForeground(18061940, new Notification.Builder(this, TAG).setSmallIcon(R.drawable.ic_launcher).build());
		}
		// The intent is null when the system restarts this sticky service, so no wake-up happens
		// then.
		if (intent != null && intent.getBooleanExtra("OnPowerConnected", false))
			wakeUp();
		// START_STICKY has the system recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// The receiver is still null if the DB never connected, and unregistering an unregistered
		// receiver would throw.
		if (smsReceiver != null)
			unregisterReceiver(smsReceiver);
		unbindService(svcDB);
		super.onDestroy();
	}

	public boolean isReady() {
		return db != null;
	}

	public Context getContext() {
		return this;
	}

	public DBShare.DbBinder getDbService() {
		return db;
	}

	public void wakeUp() {
		isDeepSlumber = false;
		deepSlumberPending = false;
		fullDeepSlumber = false;
	}

	/** ends the services (FINISH with update), then starts LiFa and all services anew */
	public static void restartFleetControl(final Context context) {
		Log.w(TAG, TAG + " restart");
		context.sendBroadcast(new Intent("com.dalvolio.oner.lifa.FINISH").putExtra("update", true));
		// Posting on the main looper lets timer threads call this method. The one-second delay
		// gives FINISH receivers time to act before LiFa and START_ALL follow.
		new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				context.startActivity(new Intent(context, LiFa.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				// FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the receivers of stopped
				// packages too.
				context.sendBroadcast(new Intent("com.dalvolio.oner.lifa.START_ALL").addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES));
			}
		}, 1000);
	}
}
