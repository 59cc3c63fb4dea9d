package tools;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvolio.oner.lifa.db.DBShare;

/**
 * The id the device goes by at the servers: the IMEI, or the Android id where the setting
 * w4n_alt_imei says so; null where neither can be had.
 */
public class DeviceIdentity {

    public static String getImei(Context context, DBShare.DbBinder db) {
        // With a null db the setting is not read and the IMEI is taken.
        if (db != null && db.getBoolean("w4n_alt_imei", false))
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // Reading the IMEI needs the phone state permission; without it the SecurityException
            // gives null.
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            Log.e("DeviceIdentity", "DeviceIdentity no phone state permission: " + e.getMessage());
            return null;
        }
    }
}
