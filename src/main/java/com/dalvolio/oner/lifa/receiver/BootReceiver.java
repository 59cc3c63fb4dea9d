/*
 * Starts the LiFa activity whenever a broadcast reaches this receiver. It logs the received action
 * first but never checks it, and any failure to start is only logged.
 */
package com.dalvolio.oner.lifa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvolio.oner.lifa.LiFa;

public class BootReceiver extends BroadcastReceiver {
    private final String tag = "w4f2:BootReceiver ";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(tag, tag + " Received "+intent.getAction());
        try {
            Log.d(tag, tag + " starting Lifa after boot");

            Intent i = new Intent(context,LiFa.class);
            // NEW_TASK is required because a receiver context has no activity task to start into.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(i);

        } catch (Throwable e) {
            Log.e(tag, tag + " error starting Lifa after boot: ", e);
        }
    }
}
