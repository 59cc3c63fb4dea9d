package com.brilabex.sdk.remoteapi;

import android.os.Bundle;
import android.os.RemoteException;

import com.brilabex.sdk.remoteapi.exception.GeneralException;

/**
 * Methods to get info about current navigation.
 *
 */
public class ApiInfo {

	private ApiInfo() {
	}

	/**
	 * Gets the value of the speed limit currently applied to navigation.
	 *
	 * @param iUnit Unit for the speed limit.
	 *
	 * @return Speed limit currently applied to navigation.
	 *
	 * @throws GeneralException
	 */
	public static int getCurrentSpeedLimit(int iUnit) throws GeneralException {

		Bundle reply = new Bundle();

		try {
			// iUnit is forwarded unchanged, and the returned limit is expressed in that unit.
			reply = Api.getInstance().getService().D0(iUnit);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		// Check output
		if (reply.containsKey("exception")) {
			throw new GeneralException(reply);
		}

		// Bundle.getInt returns 0 if "value" is missing.
		return reply.getInt("value");
	}
}
