package com.dalvolio.oner.lifa.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.dalvolio.oner.lifa.plugin.GPS;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Serves the last GPS fix from the LocationManager (actions com.dalvolio.osk.GPS and
 * com.dalvolio.osk.GPS_Filter). GPS_ENABLE and GPS_DISABLE switch the updates on and off; every
 * change is announced with services.gps.STATUSCHANGED.
 */
public class GpsService extends Service implements LocationListener {

	/**
	 * The switch actions below are app-wide broadcasts, so every running GpsService reacts to
	 * them.
	 */
	private static final String TAG = "GpsService";
	public static final String STATUSCHANGED = "com.dalvolio.oner.lifa.services.gps.STATUSCHANGED";
	public static final String GPS_ENABLE = "com.dalvolio.oner.lifa.services.GPS_ENABLE";
	public static final String GPS_DISABLE = "com.dalvolio.oner.lifa.services.GPS_DISABLE";

	/** satellites seen and used by the last fix */
	public static int inSky = 0, inFix = 0;
	/**
	 * Static, so the fix outlives a stopped service and is still there when the service is created
	 * again in the same process.
	 */
	public static Location lastFix = null;
	/** system time less the GPS time of the last fix, in ms */
	public static long shiftTime = 0;

	private final GpsBinder binder = new GpsBinder();

	public class GpsBinder extends GPS.Stub {
		public String[] getNema() {
			return toNmea(lastFix);
		}

		public long getTime() {
			return lastFix == null ? 0 : lastFix.getTime();
		}

		public long getShiftTime() {
			return shiftTime;
		}
	}

	private final BroadcastReceiver switchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, TAG + " " + intent.getAction() + " from " + intent.getStringExtra("from"));
			if (GPS_ENABLE.equals(intent.getAction()))
				startUpdates();
			else
				getLocationManager().removeUpdates(GpsService.this);
			// Sent after both enabling and disabling, so listeners learn of every switch.
			sendBroadcast(new Intent(STATUSCHANGED));
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(GPS_ENABLE);
		filter.addAction(GPS_DISABLE);
		// The receiver is registered before the first updates start, so a switch sent at once is
		// not lost.
		registerReceiver(switchReceiver, filter);
		startUpdates();
	}

	/** switches the GPS updates on or off; from names the sender in the log */
	public static void switchGps(Context context, boolean on, String from) {
		// Returns at once; the change takes effect when a running GpsService receives the
		// broadcast.
		context.sendBroadcast(new Intent(on ? GPS_ENABLE : GPS_DISABLE).putExtra("from", from));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(switchReceiver);
		// The static lastFix and shiftTime keep their values after the service ends.
		getLocationManager().removeUpdates(this);
		super.onDestroy();
	}

	private LocationManager getLocationManager() {
		return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	private void startUpdates() {
		try {
			// Updates come at most every 1000 ms with no minimum distance, on the main looper,
			// whatever thread calls this.
			getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
			Location last = getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// The cached location only seeds an empty lastFix, so it never replaces a fix already
			// held.
			if (last != null && lastFix == null)
				onLocationChanged(last);
		} catch (SecurityException e) {
			// Without permission nothing is requested and lastFix stays as it was.
			Log.e(TAG, TAG + " no location permission: " + e.getMessage());
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		lastFix = location;
		// Positive when the system clock runs ahead of the GPS time; a clock at 10:00:05 and a fix
		// at 10:00:04 give 1000.
		shiftTime = System.currentTimeMillis() - location.getTime();
		inFix = location.getExtras() == null ? 0 : location.getExtras().getInt("satellites");
		// Here inSky only grows and is never lowered.
		inSky = Math.max(inSky, inFix);
		sendBroadcast(new Intent(STATUSCHANGED));
	}

	/** keeps the last fix in the DB's NMEA table, for the next start */
	public static void savePos() {
		try {
			if (lastFix != null)
				AppService.dhelp.insertNmea(toNmea(lastFix));
		} catch (Exception e) {
			Log.e(TAG, TAG + " savePos: " + e.getMessage());
		}
	}

	/**
	 * The fix as the gate and the NMEA table want it: 0 latitude ddmm.mmmm, 1 N/S, 2 longitude
	 * dddmm.mmmm, 3 E/W, 4 altitude m, 5 speed km/h, 6 heading, 7 date ddMMyy, 8 time HHmmss.S
	 * (GMT), 9 valid "A"; null without a fix.
	 */
	static String[] toNmea(Location l) {
		if (l == null)
			return null;
		SimpleDateFormat date = new SimpleDateFormat("ddMMyy,HHmmss.S", Locale.US);
		date.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The single S prints milliseconds without padding: 5 ms gives ".5", 250 ms gives ".250".
		String[] dayAndTime = date.format(new Date(l.getTime())).split(",");
		return new String[]{degrees(Math.abs(l.getLatitude()), "%09.4f"), l.getLatitude() < 0 ? "S" : "N",
				degrees(Math.abs(l.getLongitude()), "%010.4f"), l.getLongitude() < 0 ? "W" : "E",
				String.valueOf(Math.round(l.getAltitude())), String.valueOf(Math.round(l.getSpeed() * 3.6)),
				String.valueOf(Math.round(l.getBearing())), dayAndTime[0], dayAndTime[1], "A"};
	}

	private static String degrees(double value, String format) {
		int deg = (int) value;
		// Degrees to ddmm.mmmm: 48.5 gives 4830.0, "%09.4f" gives "4830.0000"; longitude 8.25
		// gives 815.0, "%010.4f" gives "00815.0000".
		return String.format(Locale.US, format, deg * 100 + (value - deg) * 60);
	}
}
