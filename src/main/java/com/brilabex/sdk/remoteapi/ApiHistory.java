package com.brilabex.sdk.remoteapi;

import android.os.Bundle;
import android.os.RemoteException;

import com.brilabex.sdk.remoteapi.exception.GeneralException;
import com.brilabex.sdk.remoteapi.model.HistoryRecord;

import java.util.ArrayList;

/**
 * Methods to control history.
 *
 */
public class ApiHistory {

	private ApiHistory() {
	}

	/**
	 * Gets the history of recent destinations/visits
	 *
	 * @param destinations Filter. If true, only destinations are returned. If false, route visits are returned.
	 * @param rows Filter. Maximum number of rows to be returned.
	 *
	 * @return {@link HistoryRecord} ArrayList of recent positions; empty if nothing was returned.
	 *
	 * @throws GeneralException
	 */
	public static ArrayList<HistoryRecord> getHistoryList(boolean destinations, int rows) throws GeneralException {

		ArrayList<HistoryRecord> items = new ArrayList<HistoryRecord>();
		Bundle[] reply = new Bundle[1];

		try {
			reply = Api.getInstance().getService().y(destinations, rows);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		// Check output
		if (reply == null || reply.length <= 0) {
			// A null or empty reply is not an error; callers get an empty list.
			return items;
		} else if (reply[0].containsKey("exception")) {
			// Only the first Bundle is checked for the error marker.
			throw new GeneralException(reply[0]);
		}

		// Reserves room for one record per returned Bundle.
		items.ensureCapacity(reply.length);

		// Records keep the order in which the service returned them.
		for (Bundle b : reply) {
			items.add(HistoryRecord.readBundle(b));
		}

		items.trimToSize();

		return items;
	}
}
