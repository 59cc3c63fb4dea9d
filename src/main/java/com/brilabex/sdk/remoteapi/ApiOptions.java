package com.brilabex.sdk.remoteapi;

import android.os.Bundle;
import android.os.RemoteException;

import com.brilabex.sdk.remoteapi.exception.GeneralException;
import com.brilabex.sdk.remoteapi.model.Options;

/**
 * Methods to control options.
 *
 */
public class ApiOptions {

	/**
	 * Holds only static calls and is never instantiated.
	 */
	private ApiOptions() {
	}

	/**
	 * Changes current application options. If null is provided, default constructed options are sent.
	 *
	 * @param options Specify Option setting.
	 * @param reserved For future use.
	 *
	 * @return Options returned by the application.
	 *
	 * @throws GeneralException
	 *
	 * @see Options
	 */
	public static Options changeApplicationOptions(Options options, int reserved) throws GeneralException {

		Bundle reply = new Bundle();

		try {
			// Check input & fill null value
			if (options == null) {
				options = new Options();
			}

			// Options cross the process boundary as a Bundle built by Options.writeBundle.
			reply = Api.getInstance().getService().T0(Options.writeBundle(options), reserved);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		// Check output
		if (reply.containsKey("exception")) {
			throw new GeneralException(reply);
		}

		// The result is rebuilt from the nested "value" Bundle of the reply, not taken from the
		// argument.
		return Options.readBundle(reply.getBundle("value"));
	}

	/**
	 * Gets JSON formatted string with current application options
	 *
	 * @param reserved For future use.
	 *
	 * @return JSON object string
	 *
	 * @throws GeneralException
	 */
	public static String getApplicationOptions(int reserved) throws GeneralException {

		Bundle reply = new Bundle();

		try {
			// Returns the options as JSON, whereas changeApplicationOptions works with Options
			// bundles; setApplicationOptions is the JSON counterpart.
			reply  = Api.getInstance().getService().E(reserved);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		// Check output
		if (reply.containsKey("exception")) {
			throw new GeneralException(reply);
		}

		// The result is null if "value" is missing.
		return reply.getString("value");
	}

	/**
	 * Sets application options from a JSON formatted string
	 *
	 * @param optionsJson Options as JSON string.
	 * @param reserved For future use.
	 *
	 * @throws GeneralException
	 */
	public static void setApplicationOptions(String optionsJson, int reserved) throws GeneralException {

		Bundle reply = new Bundle();

		try {
			// optionsJson is forwarded unparsed; this wrapper does not check it.
			reply = Api.getInstance().getService().Q0(optionsJson, reserved);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		// Check output
		if (reply.containsKey("exception")) {
			throw new GeneralException(reply);
		}
	}

	/**
	 * Sets options to their default values
	 *
	 * @param reserved For future use.
	 *
	 * @throws GeneralException
	 */
	public static void setDefaultValues(int reserved) throws GeneralException {

		Bundle reply = new Bundle();

		try {
			reply = Api.getInstance().getService().I(reserved);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		// Check output
		if (reply.containsKey("exception")) {
			throw new GeneralException(reply);
		}
	}
}
