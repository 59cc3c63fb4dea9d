/*
 * Mirrors ignition broadcasts into the static PowerService.igni_cangine flag, reading the boolean
 * "igni" extra with false as its default. Only a true value also asks PowerService for a wake
 * lock, tagged with this receiver's TAG.
 */
package com.dalvolio.oner.lifa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvolio.oner.lifa.services.PowerService;

/**
 * This Receiver catches calls for broadcasts from cangine
 */
public class CangineIgnitionReceiver extends BroadcastReceiver {

    private final String TAG = "CangineIgniReceiver ";
    public static final String IGNITION = "com.dalvolio.oner.lifa.cangine.ignition";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any Throwable from the flag update or the wake lock call is caught and logged, so it
        // never escapes onReceive.
        try {
            Log.d(TAG, TAG + " Receiver gestartet intent = " + intent.getAction() + " extras: " + intent.getBooleanExtra("ignition", false));

            if(! intent.getBooleanExtra("igni", false)) {
                Log.d(TAG, TAG + "ignition false");
                PowerService.igni_cangine = false;
            } else {
                Log.d(TAG, TAG + "ignition true");
                PowerService.igni_cangine = true;
                PowerService.activateWakeLock(TAG);
            }
        } catch (Throwable e) {
            Log.e(TAG, TAG + " error in onReceive FINISH: " + e.getClass().getSimpleName() + ":" + e.getMessage());
            e.printStackTrace();
        }
    }
}
