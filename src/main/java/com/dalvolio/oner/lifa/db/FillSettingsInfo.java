/*
 * Registers descriptive info for each known shared setting through DB.setSettingInfo: its shared
 * name, the name used before, a modifier, the id of the plugin it belongs to and a default text.
 * fillOrOverwrite first reads w4n_settings_info_version and does nothing when it equals the
 * version passed in. Otherwise it looks up the package ids of the three owning plugins, writes
 * every entry, and stores the passed version last. The entries are thus written once per new
 * version string, not on every call.
 */
package com.dalvolio.oner.lifa.db;

import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import com.dalvolio.oner.lifa.plugin.DB;

/**
 * Helper Klasse
 * Füllt die Tabelle shared_settings_info mit Infos über die Settings.
 */
public class FillSettingsInfo {
    public static final String TAG = "FillSettingsInfo";
    
    public FillSettingsInfo () {}
    
    
    /**
     * Returns false only when dbi is null. A RemoteException or any other exception is caught and
     * logged, and the result is still true, so true says neither that the entries were written nor
     * that the version already matched.
     */
    public boolean fillOrOverwrite( DB dbi, String way4fleetVersion ) {
        if( dbi == null) {
            return false;
        }
        
        try {
            
            // Passes "1.0.0" as the default. If dhelp returns that default for a missing id, a
            // call with version "1.0.0" on a database that never stored one finds a match and
            // writes nothing: stored none, read "1.0.0", equals "1.0.0", no entries written.
            String currVersionDBjson_settings = dbi.getStringSetting( "w4n_settings_info_version", "1.0.0" );     
            Log.d(TAG, "FillSettingsInfo build:"+Build.VERSION.RELEASE);
            if( currVersionDBjson_settings.equals(way4fleetVersion)) {
                //only update column info in shared if way4fleetVersion changes
                Log.d(TAG, "FillSettingsInfo Settingsversion is current version, no need to insert values");
            } else {
            
                // Each owning plugin's id is looked up by its full class name. The three ids go
                // into origin_plugin of the entries below, whatever selectPackageID gives for a
                // name that was never registered.
                int origin_pluginID = dbi.selectPackageID( "com.dalvolio.oner.lifa.LiFa");
                int origin_pluginID_gate = dbi.selectPackageID( "com.dalvolio.oner.lifa.commu.gate.Gate");
                int origin_pluginID_cangine = dbi.selectPackageID( "com.dalvolio.oner.lifa.service.cangine.Cangine");
                
                Log.d(TAG, "FillSettingsInfo Settingsversion is "+currVersionDBjson_settings + " way4fleet version is "+way4fleetVersion + " filling shared_settings_info table");
                
                // overwrite all old
                String opt_allowed = "kiosk_allowed_apps_csv";
                String opt_permanent = "w4n_permanent_services";
                String opt_auto_start_bat = "w4n_start_stop_on_bat";
                String opt_debug_all = "w4n_debug_all";
                String opt_lL = "w4n_lur_home";
                String opt_first_start = "w4n_first_start";
                // Same id that DbBinder.insertToSend reads to find the gate destination when
                // queueing a gate message.
                String opt_gate_url = "w4n_server_url";
                String opt_google_navi_button = "w4n_google_navi_button";
                String opt_buttons_home = "w4n_home_buttons_on";
                String opt_buttons_text = "w4n_home_buttons_text";
                String opt_log_url = "w4n_update_url";
                String opt_minimal = "w4n_minimal_app";
                String opt_mobile_data = "w4n_force_mobile_data";
                String opt_ping = "w4n_ping_intervall_sec";
                String opt_Pos = "w4n_position_intervall_sec";
                String opt_print_gui = "w4n_doc_manager";
                String opt_restart_hours = "w4n_restart_hours";
                String opt_follow_up = "w4n_follow_up_sec";
                String opt_sim_lur = "w4n_sim_lur_home";
                String opt_int_sms = "w4n_integrate_sms";
                String opt_sos = "w4n_sos_button_on";
                String opt_tel = "w4n_tel_button_on";
                String opt_gps_start =  "w4n_gps_nobat_offtime_min";
                String opt_gps_stop = "w4n_gps_nobat_active_min";
                String opt_lizenz_bis = "w4n_lizenz_bis";
                String opt_lizenz_lzn = "w4n_lizenz_lizenznehmer";
                String opt_lizenz_auth = "w4n_lizenz_auth";
                String opt_stvo_last_ms = "w4n_stvo_last_ms";
                String opt_screen_state = "w4n_screen_state";
                String opt_gps_time_shift = "w4n_gps_time_shift_ms";
                String opt_gsm_signal = "w4n_gsm_signal_strength";
                
                String opt_gate_Msg_b = "gate_quick_answer_buttons";
              
                String opt_gate_debugg = "gate_debug_gate";
//CANGINE            
                String opt_cangine_pause = "cangine_pause_warning";
                
                
                
                // parameter == sharedName, old name used in code, modifier, plugin_id, default value 
                dbi.setSettingInfo( opt_allowed, "allowed", 2048, origin_pluginID, "0");
                dbi.setSettingInfo( opt_permanent, "Alarm", 2048, origin_pluginID, "0");
                dbi.setSettingInfo( opt_auto_start_bat, "autoStart", 2048, origin_pluginID, "1");
                dbi.setSettingInfo( opt_debug_all, "debugg", 2048, origin_pluginID, "0");
                // These two pass null as the old name, so no former name is recorded for them.
                // gate_debug_gate is owned by the gate plugin's id rather than the main one.
                dbi.setSettingInfo( "w4n_debug_w4n", null, 2048, origin_pluginID, "0");
                dbi.setSettingInfo( opt_gate_debugg, null, 2048, origin_pluginID_gate, "0");
                   
                dbi.setSettingInfo( opt_lL, "driveRest", 2048, origin_pluginID, "0");  
                dbi.setSettingInfo( opt_first_start, "firstStart", 2048, origin_pluginID, "0"); 
                dbi.setSettingInfo( opt_gate_url, "GATEconnect", 2048, origin_pluginID, "portal.fleet.example:30175"); 
                dbi.setSettingInfo( opt_google_navi_button, "google_navi_button", 0, origin_pluginID, "1"); 
                // The null default is accepted because value_standard has no NOT NULL constraint
                // in OpenHelper, unlike modifier.
                dbi.setSettingInfo( opt_buttons_text, "HomeButtons", 2048, origin_pluginID, null);
                dbi.setSettingInfo( opt_buttons_home, "logoo", 2048, origin_pluginID, "0"); 
                dbi.setSettingInfo( opt_log_url, "LogURL", 2048, origin_pluginID, "http://download.fleet.example/"); 
                dbi.setSettingInfo( opt_minimal, "minimal", 2048, origin_pluginID, "1");
                dbi.setSettingInfo( opt_mobile_data, "mobile_data_always", 0, origin_pluginID, "0");
                dbi.setSettingInfo( opt_ping, "PING", 0, origin_pluginID, "60");
                dbi.setSettingInfo( opt_Pos, "POS", 0, origin_pluginID, "60");
                dbi.setSettingInfo( opt_print_gui, "printing", 0, origin_pluginID, "1");
                dbi.setSettingInfo( opt_restart_hours, "restart", 2048, origin_pluginID, "0");
                dbi.setSettingInfo( opt_follow_up, "ShtDwn", 2048, origin_pluginID, "30"); 
                dbi.setSettingInfo( opt_sim_lur, "sim_lur", 2048, origin_pluginID, "0"); 
                dbi.setSettingInfo( opt_int_sms, "SMS", 2048, origin_pluginID, "0");
                dbi.setSettingInfo( opt_sos, "SOS", 2048, origin_pluginID, "1");
                dbi.setSettingInfo( opt_tel, "TEL", 2048, origin_pluginID, "1"); 
                dbi.setSettingInfo( opt_gps_start, "TimerGpsStart", 2048, origin_pluginID, "15"); 
                dbi.setSettingInfo( opt_gps_stop, "TimerGpsStop", 2048, origin_pluginID, "2"); 
                
                
                dbi.setSettingInfo( "w4n_lur_last", "lur", 1, origin_pluginID, ""); 
                dbi.setSettingInfo( "w4n_driver_id", "driverID", 1, origin_pluginID, ""); 
                dbi.setSettingInfo( opt_lizenz_lzn, "KDNR", 0, origin_pluginID, "Teststellung"); 
                dbi.setSettingInfo( opt_lizenz_auth, "NAME", 0, origin_pluginID, "Mustermann"); 
                dbi.setSettingInfo( opt_stvo_last_ms, "show_StVo", 0, origin_pluginID, "0"); 
                dbi.setSettingInfo( opt_screen_state, "screenState", 0, origin_pluginID, "0");
                dbi.setSettingInfo( opt_lizenz_bis, "LAST", 1, origin_pluginID, "0");  
                dbi.setSettingInfo( opt_gps_time_shift, "time: ", 0, origin_pluginID, "0"); 
                dbi.setSettingInfo( opt_gsm_signal, "strgnth", 0, origin_pluginID, "0"); 
                
                // This entry and the next belong to the gate and Cangine plugins, using the ids
                // looked up above; every other entry uses origin_pluginID.
                dbi.setSettingInfo( opt_gate_Msg_b, "MsgButtons", 1, origin_pluginID_gate, "0"); 
                
                dbi.setSettingInfo( opt_cangine_pause, "time_lur", 1, origin_pluginID_cangine, "0"); 
               
                
                // Stored only after every entry was written. If any call above throws, control
                // jumps to a catch and the old version stays, so the next call with this version
                // repeats the whole fill.
                dbi.setStringSetting("w4n_settings_info_version",  way4fleetVersion);
                
                Log.d(TAG, "FillSettingsInfo shared_settings_info written. Setting w4n_settings_info_version to "+way4fleetVersion+" OK.");
            }
        } catch (RemoteException e) {
            // Only this line is logged, without the exception; other exceptions print their stack
            // trace instead.
            Log.e(TAG, "FillSettingsInfo RemoteException on fillOrOverwrite" );
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return true;
        
    }
    

}
