/*
 * Moves each entry of the app's default shared preferences into the settings database, then
 * deletes the moved keys from the preferences in one final commit. Keys found in the database's
 * old-to-new name map are stored under the new name, and other keys keep their own name. The
 * anz_HB and anz_MSG counts and the but_ and msgBut_ keys are not stored one by one; they are
 * gathered during the loop and afterwards written as two "~"-joined strings. A key whose database
 * write throws, or whose value type has no setter, stays in the preferences so a later run can
 * move it.
 */
package com.dalvolio.oner.lifa.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalvolio.oner.lifa.plugin.DB;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class MovePrefsToDB {

    static SoftReference<Context>con;
    static String TAG="MovePrefsToDB ";
    static SharedPreferences prefs;
    static SharedPreferences.Editor edit;

    /**
     * Returns false only when Database is null or its rename map cannot be read; an empty
     * preference file returns true without
     * touching the DB.
     */
    public static boolean move(Context ctx,DB Database){
        if(Database == null) {
            return false;
        }else{
            con = new SoftReference<Context>(ctx);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        HashMap <String,?>AllPrefs=(HashMap<String,?>) prefs.getAll();
        if(AllPrefs.isEmpty()){
            return true;
        }
        HashMap <String,String>DBPrefNames = null;
        try {
            // If this lookup throws, nothing is moved and false is returned, so a later run can
            // try again.
            DBPrefNames = (HashMap<String,String>) Database.getSettingInfo_NewByOldName();
        } catch (Exception e1) {
            e1.printStackTrace();
            return false;
        }
        // Removals are only staged here; none reaches the preference file until the commit after
        // both button strings are written.
        SharedPreferences.Editor editor = prefs.edit();

        // Button counts read from anz_HB and anz_MSG; they stay 0 when those keys are absent,
        // which skips writing the matching button string.
        int anz_MSG = 0;
        int anz_HB = 0;
        String NewKey="";
        // Slots are indexed by the number after the key prefix, e.g. msgBut_2 fills MSG_Btns[2];
        // slots that are never filled stay empty strings and are skipped when joining.
        String[] MSG_Btns = new String[] {"","","","","",""};
        String[] HA_Btns = new String[] {"","","","","",""}; //prepare for max 6 buttons
        for (Map.Entry<String, ?> Entry : AllPrefs.entrySet()) {
            NewKey= Entry.getKey();
            // The mapped name is checked first, so a key present in the map is moved as a plain
            // setting even if it also starts with one of the prefixes below.
            if(DBPrefNames.containsKey(Entry.getKey())) {
                NewKey = DBPrefNames.get(Entry.getKey());
            }else if(Entry.getKey().startsWith("anz_HB")) {
                // The value must be an Integer; another type throws ClassCastException out of move
                // before the commit, so no key is removed from the preferences. Counts above 5 are
                // clamped to 5, so at most slots 0 to 4 are joined later.
                anz_HB= (Integer)Entry.getValue();
                if(anz_HB>5){
                    Log.d(TAG,TAG+" Fehlerhafte Konfig anz_HB (Anzahl Home Buttons) ist "+anz_HB+". Setzte auf 5.");
                    anz_HB=5;
                }
                editor.remove(Entry.getKey());
                continue;
            }else if(Entry.getKey().startsWith("anz_MSG")) {
                anz_MSG = (Integer)Entry.getValue();
                if(anz_MSG>5){
                    Log.d(TAG,TAG+" Fehlerhafte Konfig anz_HB (Anzahl Home Buttons) ist "+anz_MSG+". Setzte auf 5.");
                    anz_MSG=5;
                }
                editor.remove(Entry.getKey());
                continue;
            }else if(Entry.getKey().startsWith("but_")) {
                int index = -1;
                try {
                    // For "but_3" this gives 3; a suffix that is not a number leaves index at -1,
                    // which is logged below, and the key is still removed, dropping its value.
                    index = Integer.parseInt(Entry.getKey().replace("but_", ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(index>=0 &&  index<6){
                    HA_Btns[index] = (String)Entry.getValue();
                }else{
                    Log.e(TAG, TAG+" Ungültiger Index für HomeButton="+index);
                }
                editor.remove(Entry.getKey());
                continue;
            }else if(Entry.getKey().startsWith("msgBut_")) {
                int index = -1;
                try {
                    index = Integer.parseInt(Entry.getKey().replace("msgBut_", ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(index>=0 &&  index<6){
                    MSG_Btns[index] = (String)Entry.getValue();
                }else{
                    Log.e(TAG, TAG+" Ungültiger Index für MsgButton="+index);
                }
                editor.remove(Entry.getKey());
                continue;
            }

            // Only mapped keys and keys without a special prefix reach this point; the setter is
            // chosen by the runtime class of the value.
            Class type = Entry.getValue().getClass();
            if(type.equals(String.class)) {
                try {
                    Database.setStringSetting(NewKey, (String)Entry.getValue());
                    // The key is removed only after the database write succeeds; if the setter
                    // throws, the catch skips the removal and the entry remains for a later run.
                    editor.remove(Entry.getKey());
                    Log.d(TAG, TAG + "Setting " + Entry.getKey() + " moved from shared prefs to DB new Key = " + NewKey + " Type is String value is " + Entry.getValue());
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }else	if(type.equals(Boolean.class)) {
                try {
                    Database.setBoolSetting(NewKey, (Boolean)Entry.getValue());
                    if(!Entry.getValue().equals("minimal")){
                        editor.remove(Entry.getKey());
                    }
                    Log.d(TAG,TAG+"Setting "+Entry.getKey()+" moved from shared prefs to DB new Key = "+NewKey+" Type is Boolean value is "+Entry.getValue());
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }else	if(type.equals(Integer.class)) {
                try {
                    Database.setIntSetting(NewKey, (Integer)Entry.getValue());
                    editor.remove(Entry.getKey());
                    Log.d(TAG,TAG+"Setting "+Entry.getKey()+" moved from shared prefs to DB new Key = "+NewKey+" Type is Integer value is "+Entry.getValue());
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }else	if(type.equals(Long.class)) {
                try {
                    Database.setLongSetting(NewKey, (Long)Entry.getValue());
                    editor.remove(Entry.getKey());
                    Log.d(TAG,TAG+"Setting "+Entry.getKey()+" moved from shared prefs to DB new Key = "+NewKey+" Type is Long value is "+Entry.getValue());
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }else	if(type.equals(Float.class)) {
                try {
                    Database.setFloatSetting(NewKey, (Float)Entry.getValue());
                    editor.remove(Entry.getKey());
                    Log.d(TAG,TAG+"Setting "+Entry.getKey()+" moved from shared prefs to DB new Key = "+NewKey+" Type is String value is "+Entry.getValue());
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                // Values of other classes, such as string sets, are only logged; their key is not
                // removed, so it stays in the preferences.
                Log.e(TAG,TAG+" cannot move complex data type to db: '"+NewKey+"' is of class "+type.toString());
            }
        }
        //write home buttons
        if(anz_HB>0){
            String HB_string="";
            // A "~" goes before each non-empty slot after index 0, e.g. slots "A", "", "C" with a
            // count of 3 give "A~C". The i<6 bound keeps the loop inside the six-slot array.
            for(int i=0; i<anz_HB && i<6;i++){
                if(HA_Btns[i]!=null && HA_Btns[i].length()>0){
                    if(i>0){
                        HB_string+="~";
                    }
                    HB_string+=HA_Btns[i];
                }
            }
            // If every counted slot was empty, nothing is written and any existing database value
            // is left unchanged.
            if(HB_string.length()>0){
                try {
                    Database.setStringSetting("w4n_home_buttons_text", HB_string);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        //write Quick Answer Buttons
        if(anz_MSG>0){
            String MSG_string="";
            for(int i=0; i<anz_MSG && i<6;i++){
                if(MSG_Btns[i]!=null && MSG_Btns[i].length()>0){
                    if(i>0){
                        MSG_string+="~";
                    }
                    MSG_string+=MSG_Btns[i];
                }
            }
            if(MSG_string.length()>0){
                try {
                    Database.setStringSetting("gate_quick_answer_buttons", MSG_string);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // commit writes all staged removals synchronously in one step; keys whose database write
        // failed were never staged for removal.
        editor.commit();
        Log.d(TAG,TAG+" moving of all values from shared prefs to DB finished successfully. This should only happen once");
        // Drops the static references so the Context and preferences are not held after the run.
        con = null;
        prefs = null;
        return true;
    }
}
