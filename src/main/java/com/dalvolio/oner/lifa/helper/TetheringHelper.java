/*
 * Controls the device's Wi-Fi hotspot through hidden WifiManager methods reached by reflection,
 * and lists hotspot clients by reading the kernel ARP table. enableTetheringAutomatic is the main
 * path. It reads the w4n_tethering flag from DB, then calls setHotspotSettings to make the hotspot
 * SSID and key match the stored values. When a rewrite is needed, setHotspotSettings first
 * switches the hotspot off through disableTethering. Finally enableTethering switches the hotspot
 * on with whatever configuration is then current. The stored w4n_tether_set_version ties a written
 * configuration to the app's versionName, so installing a new app version forces one rewrite. Most
 * failures are logged and become false or null results instead of propagating.
 */
package com.dalvolio.oner.lifa.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.dalvolio.oner.lifa.plugin.DB;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.BitSet;

public class TetheringHelper {

    /**
     * Intent action string for hotspot state changes; nothing in this class reads it.
     */
    public static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";

    /**
     * Gets a list of the clients connected to the Hotspot, reachable timeout is 500
     *
     * @param onlyReachables {@code false} if the list should contain unreachable (probably disconnected) clients, {@code true} otherwise
     * @return ArrayList of {@link com.dalvolio.oner.lifa.helper.ClientScanResult}
     */
    public static ArrayList<ClientScanResult> getClientList(boolean onlyReachables) {
        // Each ARP entry is probed with a 500 ms limit, so a scan can block for about half a
        // second per unreachable neighbour.
        return getClientList(onlyReachables, 500);
    }

    /**
     * @return Returns the number of connected clients or 0
     */
    public static int getClientCount() {
        // Only reachable clients are counted. getClientList creates its list before reading, so a
        // failed read gives an empty or partial list and this returns its size.
        ArrayList<ClientScanResult> clients = getClientList(true);
        if (clients == null) {
            return 0;
        } else {
            return clients.size();
        }
    }

    /**
     * Gets a list of the clients connected to the Hotspot
     *
     * @param onlyReachables  {@code false} if the list should contain unreachable (probably disconnected) clients, {@code true} otherwise
     * @param reachableTimeout Reachable Timout in miliseconds
     * @return ArrayList of {@link com.dalvolio.oner.lifa.helper.ClientScanResult}
     */
    public static ArrayList<ClientScanResult> getClientList(boolean onlyReachables, int reachableTimeout) {
        BufferedReader br = null;
        ArrayList<ClientScanResult> result = null;


        try {
            result = new ArrayList<ClientScanResult>();
            // Each row of /proc/net/arp lists IP address, HW type, flags, HW address, mask and
            // device.
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                String[] splitted = line.split(" +");

                if ((splitted != null) && (splitted.length >= 4)) {
                    // Basic sanity check
                    String mac = splitted[3];
                    // The pattern checks only shape: six colon-separated pairs of any characters.
                    // This drops the header row, whose fourth token is a plain word.
                    if (mac.matches("..:..:..:..:..:..")) {
                        // isReachable blocks up to reachableTimeout ms. It runs even when
                        // onlyReachables is false, so every result records the flag.
                        boolean isReachable = InetAddress.getByName(splitted[0]).isReachable(reachableTimeout);

                        if (!onlyReachables || isReachable) {
                            result.add(new ClientScanResult(splitted[0], splitted[3], splitted[5], isReachable));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the whole scan, and entries already added are still returned.
            Log.e(TAG, e.getMessage());
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return result;
    }

    /**
     * Includes unreachable entries. Returns true at the first client whose IP satisfies
     * String.matches(ip), so ip is applied as a regular expression.
     */
    public static boolean isConnectedToIP(String ip) {
        ArrayList<ClientScanResult> connectedClients = TetheringHelper.getClientList(false);
        for (ClientScanResult client : connectedClients) {
            Log.d("IP Address", client.getIpAddr());
            if (client.getIpAddr().matches(ip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when the hidden isWifiApEnabled method cannot be found or invoked.
     */
    public static Boolean getIsWifiTetheringEnabled(Context myContext) {
        Boolean isWifiApEnabled = false;
        WifiManager wifiManager = (WifiManager) myContext
                .getSystemService(Context.WIFI_SERVICE);
        Method method = null;
        try {
            method = wifiManager.getClass()
                    .getMethod("isWifiApEnabled");
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        if (method == null)
            return isWifiApEnabled;
        try {
            isWifiApEnabled = (Boolean) method.invoke(wifiManager);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return isWifiApEnabled;
    }

    /**
     * Returns true when the hotspot config is kept or written successfully. Returns false only if
     * reading the DB settings or the reflective write throws.
     */
    static public Boolean setHotspotSettings(Context myContext, DB dhelp) {

        PackageManager pm=myContext.getPackageManager();
        PackageInfo pi = null;
        try {
            // pi stays null if the lookup fails. That forces a rewrite below and skips storing the
            // version at the end.
            pi = pm.getPackageInfo(myContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException nfe) {
            nfe.printStackTrace();
        }
        String oldVersion = "1.0";
        boolean rewriteSettings = false;
        WifiConfiguration curConf=null;
        WifiConfiguration ourConf=null;
        String newSSID = "";
        String newKEY = "";
        // 0: load DB-values of hotspot settings and the app version they were last written for; rewrite if it differs or is unknown
        try {
            newSSID=dhelp.getStringSetting("w4n_tether_ssid",null);
            newKEY=dhelp.getStringSetting("w4n_tether_key",null);
            // An install that never stored a version compares as "1.0". For example, versionName
            // "2.3" against stored "2.1" sets rewriteSettings, while a stored "2.3" leaves it
            // false.
            oldVersion=dhelp.getStringSetting("w4n_tether_set_version","1.0");
            if(pi!=null) {
                rewriteSettings=!pi.versionName.equals(oldVersion);
                if(rewriteSettings)
                    Log.w(TAG,TAG+" this seems to be a new version. Rewrite Hotspot settings..");
            } else {
                Log.w(TAG, TAG + " error on checking version for rewrite of hotspot settings. Writing new..");
                rewriteSettings=true;
            }
        } catch (Exception e) {
            Log.e(TAG, TAG + " enableTetheringAutomatic: exception reading w4n_tethering setting");
            e.printStackTrace();
            return false;
        }
        // 1: check if we have valid KMP settings of ssid and key
        if(newSSID==null || newKEY==null || newSSID.length()==0 || newKEY.length()==0) {
            // With no stored SSID or key, the device's own hotspot config is left untouched and
            // the call counts as success.
            Log.e(TAG, TAG + " ssid or key KMP settings are empty. Use device tethering config.");
            return true;
        }
        // 2: Check if current WifiConfig is KMP-conform. If so, quit.
        curConf=TetheringHelper.getCurrentHotSpot(myContext);
        // A null current config, for example after a reflection failure, counts as a mismatch.
        boolean wifiConfIsCorrect=(curConf!=null && curConf.SSID!=null && curConf.SSID.equals(newSSID) && curConf.preSharedKey!=null && curConf.preSharedKey.equals(newKEY));
        // A matching config is still rewritten once after an app version change.
        if(wifiConfIsCorrect && rewriteSettings==false) {
            return true;
        }
        // kill Tethering to enable writing of our conf
        disableTethering(myContext);
        // 3: Config-values seem to be wrong (or update) -> create config from KMP.
        Log.w(TAG, TAG + " wrong or missing hotspot config. Set to KMP settings. This should only happen once per install and KMP change!!");
        // A fresh configuration is built instead of editing curConf, so any field not set here
        // keeps its WifiConfiguration default.
        ourConf=new WifiConfiguration();
        ourConf.SSID=newSSID;
        ourConf.preSharedKey=newKEY;
        // BitSet sizes are only initial capacities; the protocol and cipher sets stay empty.
        ourConf.allowedProtocols = new BitSet(1);
        ourConf.allowedKeyManagement = new BitSet(5);
        // 4 = WPA2_PSK
        ourConf.allowedKeyManagement.set(4);
        ourConf.allowedPairwiseCiphers = new BitSet(1);
        ourConf.allowedGroupCiphers = new BitSet(1);
        ourConf.wepKeys = new String[]{null, null, null, null};
        // try to write config
        try {
            WifiManager wm = (WifiManager) myContext.getSystemService(Context.WIFI_SERVICE);
            // If the method is absent or the call throws, this returns false without storing the
            // version, so the next call tries the rewrite again.
            Method setConfig = wm.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
            setConfig.invoke(wm, ourConf);
        } catch (Exception e) {
            Log.e(TAG,TAG+" setHotspotSettings exception writing config");
            //if this failed, we give up
            return false;
        }
        // Finally try to write w4n_tether_set and we are done.
        if(pi==null) {
            Log.w(TAG,TAG+" could not get package info. Cannot update w4n_tether_set_version. Hotspot settings may need to be written again..");
            return true;
        }
        try {
            dhelp.setStringSetting("w4n_tether_set_version", pi.versionName);
        } catch (Exception e) {
            // the version is not stored, so the settings get written again next time
            Log.e(TAG,TAG+" setHotspotSettings exception writing w4n_tether_set this is no problem if it happens only sometimes..");
        }
        return true;
    }
    /**
     * Returns the hotspot config from the hidden getWifiApConfiguration, or null if reflection
     * fails in any way.
     */
    public static WifiConfiguration getCurrentHotSpot(Context myContext){
        Method method = null;
        WifiConfiguration config = null;
        WifiManager  wifiManager = (WifiManager) myContext.getSystemService(Context.WIFI_SERVICE);


        try {
            method= wifiManager.getClass()
                    .getMethod("getWifiApConfiguration");
            config=(WifiConfiguration) method.invoke(wifiManager);
            return config;
        } catch (Exception e) {
            Log.e(TAG,TAG+" Exception on getCurrentHotSpot");
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Returns true only when w4n_tethering is set, setHotspotSettings succeeds and enableTethering
     * reports the hotspot on. When the flag is false it returns false without touching the
     * hotspot.
     */
    static public boolean enableTetheringAutomatic(Context myContext, DB dhelp) {
        if (dhelp == null) {
            Log.e(TAG, TAG + " enableTetheringAutomatic: DB must not be null!");
            return false;
        }


        Boolean status = false;
        boolean w4n_tethering = false;
        // 1: check settings if we are supposed to tether
        try {
            w4n_tethering = dhelp.getBoolSetting("w4n_tethering", false);
        } catch (Exception e) {
            Log.e(TAG, TAG + " enableTetheringAutomatic: exception reading w4n_tethering setting");
            e.printStackTrace();
            return status;
        }
        if (w4n_tethering) {// if no, we are already done
            status=setHotspotSettings(myContext, dhelp);
            // 2: Try to set correct Hotspot settings, else tethering won't be switched on.
            if(status) {
                // 3: if all seems fine, try to turn on Tethering and return result.
                status = enableTethering(myContext);
            }
        }
        return status;
    }
    /**
     * Any exception, including one from a null dhelp, reads as false.
     */
    public static boolean shouldTether(DB dhelp) {
        try {
            return dhelp.getBoolSetting("w4n_tethering", false);
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Reads a separate flag, w4n_tether_checkonline, with the same false-on-exception rule.
     */
    public static boolean pollOnlineStatus(DB dhelp) {
        try {
            return dhelp.getBoolSetting("w4n_tether_checkonline", false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Log tag used by every method here, and also prefixed into the message text.
     */
    private static String TAG = "TetheringHelper";
    /**
     * Station Wi-Fi is switched off first. The hotspot then starts with the config read back from
     * getWifiApConfiguration, so a config just written by setHotspotSettings is the one applied.
     */
    public static Boolean enableTethering(Context myContext) {

        WifiManager  wifiManager = (WifiManager) myContext.getSystemService(Context.WIFI_SERVICE);

        // turn Wi-Fi off before starting the hotspot
        if (wifiManager.isWifiEnabled())
            wifiManager.setWifiEnabled(false);

        Boolean state = false;

        // try to turn on Tethering with the current Hotspot config
        Method setWifiApEnabled       = null;
        Method getWifiApConfiguration = null;
        try {
            getWifiApConfiguration = wifiManager.getClass().getMethod("getWifiApConfiguration");
            // setWifiApEnabled is hidden, so look it up among the declared methods

            Method[] methods = wifiManager.getClass().getDeclaredMethods();
            // Matching is by name only, so if several declared methods share the name, the last
            // one listed is used. The invoke below passes it (WifiConfiguration, boolean).
            for (Method method : methods) {
                if (method.getName().equals("setWifiApEnabled")) {
                    setWifiApEnabled = method;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        if (getWifiApConfiguration == null || setWifiApEnabled == null)
            return false;
        try {
            WifiConfiguration wifiConfig = (WifiConfiguration) getWifiApConfiguration.invoke(wifiManager);
            // The hidden call's Boolean result is returned; it stays false if one of the caught
            // exceptions is thrown.
            state = (Boolean) setWifiApEnabled.invoke(wifiManager, wifiConfig, true);
            Log.d("TetherReactivateService","reactivating - Erfolg? "+state);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * Uses the same reflective lookup as enableTethering but passes false. Returns true at once
     * when the hotspot is already off, and false when the lookup or the call fails.
     */
    private static Boolean disableTethering(Context myContext) {
        // nothing to do if tethering is already off
        if(!getIsWifiTetheringEnabled(myContext))
            return true;
        WifiManager  wifiManager = (WifiManager) myContext.getSystemService(Context.WIFI_SERVICE);

        Boolean state = false;

        Method setWifiApEnabled       = null;
        Method getWifiApConfiguration = null;
        try {
            getWifiApConfiguration = wifiManager.getClass().getMethod("getWifiApConfiguration");
            // setWifiApEnabled is hidden, so look it up among the declared methods

            Method[] methods = wifiManager.getClass().getDeclaredMethods();
            for (Method method : methods) {
                if (method.getName().equals("setWifiApEnabled")) {
                    setWifiApEnabled = method;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        if (getWifiApConfiguration == null || setWifiApEnabled == null)
            return false;
        try {
            WifiConfiguration wifiConfig = (WifiConfiguration) getWifiApConfiguration.invoke(wifiManager);
            state = (Boolean) setWifiApEnabled.invoke(wifiManager, wifiConfig, false);
            Log.d("Kiosk","Deactivate Tethering - Erfolg? "+state);
            if(state)
                Log.d(TAG, TAG + " disableTethering: Tethering turned off");
            else
                Log.d(TAG,TAG+" disableTethering: unable to turn off!!");
            return state;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return false;
    }

}
