/*
 * Shows a dialog that cannot be cancelled, with two buttons that both finish the host activity;
 * the positive button first starts LogIn with isfiststart set to true.
 */
package com.dalvolio.oner.lifa.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.dalvolio.oner.lifa.LogIn;
import com.dalvolio.oner.lifa.R;

/**
 * Tells that the licence has ended; "update now" opens the login to renew it, "later" closes the
 * app.
 */
public class OldLicenseDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Back and taps outside the dialog do not dismiss it, so one of the two buttons has to be
		// chosen.
		setCancelable(false);
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.lizenz_old)
				.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startActivity(new Intent(getActivity(), LogIn.class).putExtra("isfiststart", true));
						getActivity().finish();
					}
				})
				.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						getActivity().finish();
					}
				})
				.create();
	}
}
