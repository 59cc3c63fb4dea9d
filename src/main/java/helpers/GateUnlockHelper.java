/*
 * Starts the kiosk activity of the kiosk package with GateUnlock set.
 */
package helpers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvolio.oner.lifa.db.DBShare;

/**
 * Unlocks the kiosk on the gate's word, as the gate command W4CMD,K does.
 */
public class GateUnlockHelper {

    public static void handleGateUnlock(Context context, DBShare.DbBinder db) {
        Intent intent = new Intent();
        intent.setClassName("com.dalvolio.oner.lifa.security.kiosk", "com.dalvolio.oner.lifa.security.kiosk.Kiosk");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("GateUnlock", true);
        try {
            // If the kiosk activity can't be started, the failure is logged and not thrown, so
            // callers go on.
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e("GateUnlockHelper", "GateUnlockHelper kiosk not reachable: " + e.getMessage());
        }
    }
}
