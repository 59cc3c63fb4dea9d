package helpers;

import android.content.Context;
import android.util.Log;

import com.dalvolio.oner.lifa.db.DBShare;
import com.dalvolio.oner.lifa.services.GpsGateMessageHandler;

/**
 * Unlocks the kiosk on the gate's word, as the gate command W4CMD,K does.
 */
public class GateUnlockHelper {

    public static void handleGateUnlock(Context context, DBShare.DbBinder db) {
        try {
            context.startActivity(GpsGateMessageHandler.kioskIntent("K"));
        } catch (Exception e) {
            Log.e("GateUnlockHelper", "GateUnlockHelper kiosk not reachable: " + e.getMessage());
        }
    }
}
