package com.brilabex.sdk.remoteapi;

import android.os.Bundle;
import android.os.RemoteException;

import com.brilabex.sdk.remoteapi.exception.GeneralException;

/**
 * Methods to control dialogs.
 *
 */
public class ApiDialog {

	/**
	 * Codes accepted as dialogId by showDialog and closeDialogs.
	 */
	public static class DialogId {
		/**
		 * Navigate To dialog (= Start page).
		 */
		public static final int DLG_NAVIGATE_TO = 100;

		/**
		 * Route dialog.
		 */
		public static final int DLG_ROUTE = 200;

		/**
		 * Search dialog.
		 */
		public static final int DLG_SEARCH = 300;
	}

	/**
	 * Holds only static calls and is never instantiated.
	 */
	private ApiDialog() {
	}

	/**
	 * Close all dialogs that are presented in given <i>DialogId</i>.
	 *
	 * @param dialogId Represent dialog ID from which dialogs should be close.
	 *
	 * @throws GeneralException
	 */
	public static void closeDialogs(int dialogId) throws GeneralException {

		Bundle reply = new Bundle();

		try {
			// A RemoteException means the call did not complete; it is rewrapped so callers catch
			// one checked type for both transport and service failures.
			reply = Api.getInstance().getService().H0(dialogId);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		// Check output
		if (reply.containsKey("exception")) {
			// The service reports errors in-band through an "exception" key, and the whole reply
			// goes into the thrown exception.
			throw new GeneralException(reply);
		}
	}

	/**
	 * Displays flash message on the screen.
	 *
	 * @param message  Message which will be displayed on screen.
	 * @param duration Duration of the message on the screen.
	 *
	 * @throws GeneralException
	 */
	public static void flashMessage(String message, int duration) throws GeneralException {

		Bundle reply = new Bundle();

		try {
			reply = Api.getInstance().getService().x0(message, duration);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		// Check output
		if (reply.containsKey("exception")) {
			throw new GeneralException(reply);
		}
	}

	/**
	 * Open dialog specified by <i>dialogId</i> with parameter <i>param</i> (if applicable)
	 *
	 * @param dialogId ID of dialog that should be displayed on the screen.
	 * @param param Optional integer parameter of the dialog.
	 *
	 * @throws GeneralException
	 */
	public static void showDialog(int dialogId, int param) throws GeneralException {

		Bundle reply = new Bundle();

		try {
			// param is forwarded as given, even for dialogs that take none.
			reply = Api.getInstance().getService().Y(dialogId, param);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		// Check output
		if (reply.containsKey("exception")) {
			throw new GeneralException(reply);
		}
	}

	/**
	 * Displays a message dialog with some text.
	 *
	 * @param message Message to be displayed on screen
	 * @param buttons Message dialog buttons.
	 * @param icons Flag indicating, if corresponding icons should be displayed on the buttons.
	 * @param timeoutSec Message dialog timeout in seconds.
	 * @return value of the clicked button
	 *
	 * @throws GeneralException
	 */
	public static int showMessage(String message, int buttons, boolean icons, int timeoutSec) throws GeneralException {

		Bundle reply = new Bundle();

		try {
			reply = Api.getInstance().getService().r1(message, buttons, icons, timeoutSec);
		} catch (RemoteException e) {
			throw new GeneralException(e);
		}

		// Check output
		if (reply.containsKey("exception")) {
			throw new GeneralException(reply);
		}

		// Bundle.getInt yields 0 when "value" is absent, so a 0 result cannot be told apart from a
		// missing one.
		return reply.getInt("value");
	}
}
