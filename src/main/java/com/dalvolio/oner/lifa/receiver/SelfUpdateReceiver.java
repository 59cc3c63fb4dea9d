/*
 * Relaunches LiFa with a self_update extra for any broadcast received. It clears activities above
 * an existing LiFa instance and reuses that instance.
 */
package com.dalvolio.oner.lifa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvolio.oner.lifa.LiFa;

public class SelfUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, LiFa.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("self_update",true);
        context.startActivity(i);
    }
}
