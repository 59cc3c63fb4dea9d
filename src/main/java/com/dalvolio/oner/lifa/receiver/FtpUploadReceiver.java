/*
 * Creates an FTPService on every broadcast it receives, passing true, the receiving context and
 * null; the action is only logged, never checked.
 */
package com.dalvolio.oner.lifa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvolio.oner.lifa.helper.ftp.FTPService;

public class FtpUploadReceiver extends BroadcastReceiver {

	private final String TAG = "FTPUploadReceiver ";

	public FtpUploadReceiver() { }

	@Override
	public void onReceive(Context context, Intent intent) {
    	Log.d(TAG, TAG+ "Action: " + intent.getAction() + " c: " + context);
		new FTPService(true, context, null);

    }
}
