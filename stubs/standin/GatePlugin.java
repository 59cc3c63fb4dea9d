/*
 * Stand-in for the gate plugin, LiFa's other app (package com.dalvolio.oner.lifa.commu.gate), which
 * can't be had here: its receiver for the SEND broadcast. It does the plugin's part with what it
 * gets, as a plugin does through LiFa's interfaces: the body in the extra "dart" is framed, queued
 * for the gate (w4n_server_url) through the DB interface, and COMMU is told that a message waits.
 */
package standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.dalvolio.oner.lifa.plugin.COMMU;
import com.dalvolio.oner.lifa.plugin.DB;
import com.dalvolio.oner.lifa.plugin.HelperFunctions;

public class GatePlugin extends BroadcastReceiver {

    public static final String SEND = "com.dalvolio.oner.lifa.commu.gate.SEND";

    private final DB db;
    private final COMMU commu;

    public GatePlugin(DB db, COMMU commu) {
        this.db = db;
        this.commu = commu;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String gate = db.getStringSetting("w4n_server_url", "");
            int pluginId = db.selectPackageID("com.dalvolio.oner.lifa.commu.gate.Gate");
            db.insertToSend(HelperFunctions.finishGateCmd(intent.getStringExtra("dart")), pluginId, 3, 0, 0, gate);
            commu.signalNewMessage(gate);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
