package com.brilabex.sdk.remoteapi;

import android.os.Bundle;
import android.os.RemoteException;

import com.brilabex.sdk.remoteapi.exception.GeneralException;

/**
 * Methods to control online services.
 *
 */
public class ApiOnline {

	/**
	 * Holds only static calls and is never instantiated.
	 */
	private ApiOnline() {
	}

	/**
	 * Adds map correction events into the map correction service.
	 *
	 * @param mapCorrectionEvents	Map correction events.
	 * @param identificator Map correction feed identificator.
	 *
	 * @throws GeneralException
	 */
	public static void addMapCorrectionEvents(String mapCorrectionEvents, int identificator) throws GeneralException {

		Bundle reply = new Bundle();

		try {
			// The events string is forwarded unparsed, and identificator selects the correction
			// feed.
			reply = Api.getInstance().getService().y0(mapCorrectionEvents, identificator);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		// Check output
		if (reply.containsKey("exception")) {
			// Service-side failures come back in-band under "exception" rather than as a
			// RemoteException.
			throw new GeneralException(reply);
		}
	}

	/**
	 * Ask server to clear all map corrections of one user.
	 *
	 * @param identificator Map correction feed identificator.
	 *
	 * @throws GeneralException
	 */
	public static void clearMapCorrectionEvents(int identificator) throws GeneralException {

		Bundle reply = new Bundle();

		try {
			reply = Api.getInstance().getService().c1(identificator);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		// Check output
		if (reply.containsKey("exception")) {
			throw new GeneralException(reply);
		}
	}

	/**
	 * Gets all map correction events of one user.
	 *
	 * @param identificator Map correction feed identificator.
	 *
	 * @return JSON object string
	 * @throws GeneralException
	 */
	public static String getMapCorrectionEvents(int identificator) throws GeneralException {

		Bundle reply = new Bundle();

		try {
			reply = Api.getInstance().getService().o0(identificator);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		// Check output
		if (reply.containsKey("exception")) {
			throw new GeneralException(reply);
		}

		// A missing "value" returns null here, not an exception.
		return reply.getString("value");
	}

	/**
	 * Gets JSON formatted string of mobile carrier data.
	 * 
	 * @param reserved For future use.
	 * 
	 * @return JSON object string
	 * @throws GeneralException
	 */
	public static String getMobileData(int reserved) throws GeneralException {

		Bundle reply = new Bundle();

		try {
			// reserved is passed through as given; this wrapper does not inspect it.
			reply = Api.getInstance().getService().L(reserved);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		// Check output
		if (reply.containsKey("exception")) {
			throw new GeneralException(reply);
		}

		// As above, the result is null if "value" is absent.
		return reply.getString("value");
	}

	/**
	 * Turn online services on or off.
	 *
	 * @param on			Turn online mode on or off.
	 * @param reserved	For future use. 
	 *
	 * @throws GeneralException
	 */
	public static void goOnline(boolean on, int reserved) throws GeneralException {

		Bundle reply = new Bundle();

		try {
			// Nothing is returned, so a reply without "exception" is the only sign that the switch
			// succeeded.
			reply = Api.getInstance().getService().O(on, reserved);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		// Check output
		if (reply.containsKey("exception")) {
			throw new GeneralException(reply);
		}
	}

	/**
	 * Logs in to the online services.
	 *
	 * @param user Account user name.
	 * @param password				Account password.
	 * @param reserved	For future use.
	 *
	 * @throws GeneralException
	 */
	public static void onlineServicesLogin(String user, String password, int reserved) throws GeneralException {

		Bundle reply = new Bundle();

		try {
			// Credentials go to the service as plain strings; success is only the absence of
			// "exception" in the reply.
			reply = Api.getInstance().getService().h0(user, password, reserved);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		// Check output
		if (reply.containsKey("exception")) {
			throw new GeneralException(reply);
		}
	}

	/**
	 * Removes mobile carrier data from current preferences.
	 * 
	 * @param reserved For future use.
	 * 
	 * @throws GeneralException
	 */
	public static void resetMobileData(int reserved) throws GeneralException {

		Bundle reply = new Bundle();

		try {
			reply = Api.getInstance().getService().i0(reserved);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		// Check output
		if (reply.containsKey("exception")) {
			throw new GeneralException(reply);
		}
	}

	/**
	 * Sets JSON formatted string of mobile carrier data.
	 *
	 * @param mobileData	Mobile carrier data as JSON string.
	 * @param reserved For future use.
	 *
	 * @throws GeneralException
	 */
	public static void setMobileData(String mobileData, int reserved) throws GeneralException {

		Bundle reply = new Bundle();

		try {
			// Malformed JSON is not rejected by this wrapper; only the service's reply decides
			// success.
			reply = Api.getInstance().getService().W(mobileData, reserved);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		// Check output
		if (reply.containsKey("exception")) {
			throw new GeneralException(reply);
		}
	}
}
