/*
 * Starts Way4FleetControlService for any broadcast received and adds an OnPowerConnected extra to
 * the start intent. A failure to start is only logged, with its message.
 */
package com.dalvolio.oner.lifa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dalvolio.oner.lifa.services.Way4FleetControlService;

public class PowerConnectedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("w4f2:PwrReceiver", "w4f2:PwrReceiver onReceive start Way4FleetControlService");
        try {
            Intent startService = new Intent(context,Way4FleetControlService.class);
            startService.putExtra("OnPowerConnected", true);
            // From Android O on, a background app must use startForegroundService, and the started
            // service then has to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, startService);
            } else context.startService(startService);

        } catch (Throwable e) {
            Log.e("w4f2:PwrReceiver", "w4f2:PwrReceiver error starting Way4FleetControlService: " + e.getMessage());
        }
    }
}
