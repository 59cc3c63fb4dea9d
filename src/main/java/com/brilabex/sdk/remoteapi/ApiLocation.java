package com.brilabex.sdk.remoteapi;

import android.os.Bundle;
import android.os.RemoteException;

import com.brilabex.sdk.remoteapi.callback.CallbacksManager;
import com.brilabex.sdk.remoteapi.callback.OnSearchListener;
import com.brilabex.sdk.remoteapi.exception.GeneralException;
import com.brilabex.sdk.remoteapi.exception.InvalidLocationException;
import com.brilabex.sdk.remoteapi.model.Position;
import com.brilabex.sdk.remoteapi.model.RoadInfo;
import com.brilabex.sdk.remoteapi.model.WayPoint;

import java.util.ArrayList;

/**
 * Methods to control location.
 *
 */
public class ApiLocation {

	/**
	 * Holds only static calls and is never instantiated.
	 */
	private ApiLocation() {
	}

	/**
	 * Gets the description of a location.
	 *
	 * @param position Position (in integer format) to get information about.
	 * @param resultDepth Depth of the requested address information.
	 *
	 * @return Address information according to the position.
	 *
	 * @throws InvalidLocationException
	 *
	 * @see Position
	 */
	public static String getLocationAddressInfo(Position position, int resultDepth) throws InvalidLocationException {

		Bundle reply = new Bundle();

		try {
			// The position crosses the process boundary as the int array from Position.toArray.
			reply = Api.getInstance().getService().u(position.toArray(), resultDepth);
		} catch (RemoteException e) {
			// Transport failures surface as InvalidLocationException here, not GeneralException,
			// so callers need no second catch.
			throw new InvalidLocationException(e);
		}

		// Check output
		if (reply.containsKey("exception")) {
			throw new InvalidLocationException(reply);
		}

		// Bundle.getString returns null if "value" is absent.
		return reply.getString("value");
	}

	/**
	 * Gets the information about the road at a specified location.
	 *
	 * @param position Geographical location where the SDK is asked for the current road information.
	 * @param rdsDepth Specifies which additional data should be requested.
	 *
	 * @return RoadInfo Road information according to the position
	 *
	 * @throws InvalidLocationException
	 *
	 * @see Position
	 */
	public static RoadInfo getLocationRoadInfo(Position position, int rdsDepth) throws InvalidLocationException {

		Bundle reply = new Bundle();

		try {
			reply = Api.getInstance().getService().w1(position.toArray(), rdsDepth);
		} catch (RemoteException e) {
			throw new InvalidLocationException(e);
		}

		// Check output
		if (reply.containsKey("exception")) {
			throw new InvalidLocationException(reply);
		}

		// The road data arrives as a nested Bundle under "value".
		return RoadInfo.readBundle(reply.getBundle("value"));
	}

	/**
	 * Gets the position of a location.
	 *
	 * @param address Location address.
	 * @param bGps    If is set to false, searching through loaded geo packages is disabled.
	 * @param bNet    If is set to false, online searching is disabled.
	 * @param mode    Specify the type of address searching to use.
	 *
	 * @return Position built from the returned coordinates.
	 *
	 * @throws GeneralException
	 */
	public static Position locationFromAddress(String address, boolean bGps, boolean bNet, int mode) throws GeneralException {

		Bundle reply = new Bundle();

		try {
			reply = Api.getInstance().getService().x(address, bGps, bNet, mode);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		// Check output
		if (reply.containsKey("exception")) {
			throw new GeneralException(reply);
		}

		int[] temp = reply.getIntArray("value");

		// The first two ints of "value" become the Position, in the order its constructor takes
		// them.
		return new Position(temp[0], temp[1]);
	}

	/**
	 * Search for a specific location, with multiple results.
	 *
	 * @param address		Location address.
	 * @param bGps			If is set to false, searching through loaded geo packages is disabled.
	 * @param bNet			If is set to false, online searching is disabled.
	 * @param mode		Specify the type of address searching to use.
	 *
	 * @return ArrayList&ltWayPoint&gt Contains information about the results returned by the search procedure.
	 * If nothing is returned, an empty ArrayList is returned.
	 *
	 * @throws GeneralException
	 */
	public static ArrayList<WayPoint> locationFromAddressEx(String address, boolean bGps, boolean bNet, int mode) throws GeneralException {

		ArrayList<WayPoint> points = new ArrayList<WayPoint>();
		Bundle[] reply = new Bundle[1];

		try {
			reply = Api.getInstance().getService().C0(address, bGps, bNet, mode);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		// Check output
		if (reply == null || reply.length <= 0) {
			// A null or empty array yields an empty list instead of an exception.
			return points;
		} else if (reply[0].containsKey("exception")) {
			// Only the first Bundle is checked for the error marker.
			throw new GeneralException(reply[0]);
		}

		points.ensureCapacity(reply.length);

		for (Bundle p : reply) {
			points.add(WayPoint.readBundle(p));
		}

		points.trimToSize();

		return points;
	}

	/**
	 * Starts an asynchronous location search; results are delivered to the listener.
	 *
	 * @return false if the search could not be started.
	 *
	 * @throws GeneralException
	 */
	public static boolean searchLocation(String address, OnSearchListener onSearchListener, int mode) throws GeneralException {

		Bundle reply;

		try {
			// Unlike the other calls, this one returns a callback ID at once; results arrive later
			// through CallbacksManager.
			reply = Api.getInstance().getService().R(address, mode);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		// Check output
		if (reply.containsKey("exception")) {
			throw new GeneralException(reply);
		}

		int callbackID = reply.getInt("value");

		if (callbackID < 0) {
			// A negative ID means no search was started, so the listener is not registered.
			return false;
		} else {
			// The listener is registered only after the ID is known, and it is keyed by that ID so
			// the results for this search reach it.
			CallbacksManager.getInstance().add(callbackID, onSearchListener);
			return true;
		}
	}
}
