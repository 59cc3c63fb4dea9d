package com.dalvolio.oner.lifa.services;

import android.content.Context;
import android.util.Log;

import com.dalvolio.oner.lifa.plugin.DB;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The licence status, from the licence end date that LogIn stored from the licence server's reply
 * (w4n_lizenz_bis, dd.MM.yyyy): 0 no licence yet (first start, go to login), -1 licensed, -2 the
 * licence has ended or can't be read, 1..7 the days left, the last day counting as 1.
 */
public class LicenceService {

	private static final String TAG = "LicenceService";

	public int LicenceStatus = 0;

	public LicenceService(Context context, DB db) {
		String until = "";
		try {
			until = db.getStringSetting("w4n_lizenz_bis", "");
		} catch (Exception e) {
			Log.e(TAG, TAG + " reading w4n_lizenz_bis: " + e.getMessage());
		}
		// A missing or blank date leaves the status at 0.
		if (until == null || until.trim().isEmpty())
			return;
		try {
			SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
			// Not lenient, so a day or month out of range throws ParseException instead of rolling
			// over.
			format.setLenient(false);
			Calendar end = Calendar.getInstance();
			end.setTime(format.parse(until.trim()));
			// The licence runs through its end date, so it ends at midnight after that day.
			end.add(Calendar.DAY_OF_MONTH, 1);
			// Rounds up to whole days: one hour left gives 1, exactly eight days gives 8 and so
			// -1.
			long daysLeft = (end.getTimeInMillis() - System.currentTimeMillis() + 86399999L) / 86400000L;
			LicenceStatus = daysLeft <= 0 ? -2 : daysLeft > 7 ? -1 : (int) daysLeft;
		} catch (ParseException e) {
			Log.e(TAG, TAG + " unreadable w4n_lizenz_bis: " + until);
			LicenceStatus = -2;
		}
	}
}
