/*
 * Receives broadcasts on the MTI listener action, takes the "json" extra and forwards it to the
 * native side through MTIHelper.receiveMTIMessage, cancelling any pending timeout reply first.
 */
package de.velravik.android.mti.extension;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Extension of the BroadcastReceiver which listens for the MTI messages from MapTrip.
 */
public class MTIReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("MTIApiReceiver", "context " + context + " intent " + intent);
        if (intent != null && intent.getAction().equals("de.velravik.MTI.listener")) {
            String json = intent.getStringExtra("json");
            Log.v("MTIApiReceiver", "got JSON: " + json);
            if (json != null) {
                // Cancelling first keeps a queued Api.init or Api.findServer timeout reply from
                // following a real answer; any incoming message cancels it, not only the matching
                // reply.
                MTIHelper.resetTimeout();
                MTIHelper.receiveMTIMessage(json);
            }
        }
    }

}
