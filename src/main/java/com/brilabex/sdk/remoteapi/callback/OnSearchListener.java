/*
 * Turns the JSON search result that CallbacksManager passes in into a list of WayPoint objects.
 * Each entry in "results" supplies the caption from "addr" and its x and y values. The list is
 * handed to the subclass's onResult together with the "input" text.
 */
package com.brilabex.sdk.remoteapi.callback;

import android.text.TextUtils;
import android.util.Log;

import com.brilabex.sdk.remoteapi.model.WayPoint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class OnSearchListener extends SdkCallbackBase {

	public static final int RC_OK = 0;
	public static final int RC_UNKNOWN_ERROR = -1;

	public abstract void onResult(String input, ArrayList<WayPoint> point, int rc);

	/**
	 * Errors are reported with a null input, a null list and RC_UNKNOWN_ERROR.
	 */
	private void onError() {
		onResult(null, null, RC_UNKNOWN_ERROR);
	}

	// {"results": [{"addr": "Bratislava", "x": 72231211, "y": 36942775}, {"addr": "Bratislavský kraj", "x": 72231211, "y": 36942775}], "input": "Bratislava"}
	@Override
	void triggerCallback(String data) {
		JSONObject jobj = null;
		// Null or empty data is logged and reported as an error without being parsed.
		if (TextUtils.isEmpty(data)) {
			Log.e(OnSearchListener.class.getName(), "Error while triggering callback. Data is " + (data == null ? "null." : "empty."));
			onError();
			return;
		}
		try {
			jobj = new JSONObject(data);
			String input = jobj.getString("input");
			JSONArray jarray = jobj.getJSONArray("results");
			ArrayList<WayPoint> points = new ArrayList<WayPoint>(jarray.length());
			for (int i = 0; i < jarray.length(); ++i) {
				// Each entry is parsed separately, so an entry missing "addr", "x" or "y" is
				// skipped and the other entries are kept.
				try {
					jobj = jarray.getJSONObject(i);
					String caption = jobj.getString("addr");
					int x = jobj.getInt("x");
					int y = jobj.getInt("y");
					points.add(new WayPoint(caption, x, y));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// RC_OK is reported even when the list is empty or some entries were skipped.
			onResult(input, points, RC_OK);

		} catch (JSONException e) {
			// A missing "input" or "results" key, or text that is not JSON, ends up here as an
			// error.
			e.printStackTrace();
			onError();
		}
	}
}
