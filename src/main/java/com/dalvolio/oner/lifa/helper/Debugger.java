/*
 * Only logs the text at error level, whatever the flag says; no file is written.
 */
package com.dalvolio.oner.lifa.helper;

import android.util.Log;

public class Debugger {
    public static void write(String txt, boolean showDebugMessage) {

        Log.e("Debugger is OFF", "Debugger is OFF: debug files are depricated, text=" + txt);
    }
}
