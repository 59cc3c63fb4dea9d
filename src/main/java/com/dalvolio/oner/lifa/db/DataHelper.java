/*
 * Wraps one writable SQLite database, opened in the constructor, and gives the rest of the app
 * typed reads and writes on its tables: a plugin registry, an outgoing queue (to_send), typed
 * key/value settings with their metadata, stored messages, GPS fixes, file paths, predefined
 * texts, and delivery tours with their actions. In the queue, a send_flag of 1 marks the entry
 * currently chosen for a destination, and getToSendByAddress, setToSendFlag and updateToSend keep
 * that mark consistent. Settings are stored as text plus a data_type code, and the typed getters
 * check that code before parsing. Tours are stored as marshalled Parcel bytes, while actions are
 * rows whose row id doubles as android_action_no. Every method uses the shared db handle, so calls
 * belong between construction and close().
 */
package com.dalvolio.oner.lifa.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.dalvolio.oner.lifa.delivery.shared.DBAction;
import com.dalvolio.oner.lifa.delivery.shared.DBTour;
import com.dalvolio.oner.lifa.delivery.shared.DBTourposition;
import com.dalvolio.oner.lifa.plugin.HelperFunctions;
import com.dalvolio.oner.lifa.plugin.SendObject;
import com.dalvolio.oner.lifa.plugin.SharedSettings;
import com.dalvolio.oner.lifa.plugin.SharedSettingsObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import types.InterruptionType;
import types.PositionStatus;

/**
 * Each instance holds its own database handle, but the static active flag is shared by all
 * instances, so it only reflects whichever constructor or close() ran last.
 */
@SuppressLint("NewApi")
public class DataHelper {

    private Context context;
    /**
     * Opened in the constructor and closed in close(); no method checks whether it is still open,
     * so calls made after close() operate on a closed handle.
     */
    private SQLiteDatabase db;
    static public boolean active;
    /**
     * TAG ends with a space and is also prepended inside each message, so log lines show it twice.
     */
    private final String TAG = "DataHelper ";
    /**
     * Gates only some debug output; several methods such as insertError and selectError log
     * unconditionally.
     */
    private final boolean LOGGING = true;

    public DataHelper(Context context)
    {
        // Only the returned database is kept; the helper object itself is dropped right after
        // getWritableDatabase().
        this.context = context;
        /*
        datenbank wird erstellt oder wird geöffnet
         */
        db = new OpenHelper(this.context).getWritableDatabase();
        // Set only after the database was obtained, so an exception while opening leaves active
        // unchanged.
        active = true;

        if(LOGGING)
            Log.d(TAG, TAG + " onCreate finished cunstroctor ended: " + this.toString());
    }

    public int delete(String table)
    {
        // A null where clause removes every row of the named table, and the return value is the
        // number of rows removed; the table name is placed into the statement as given.
        return db.delete(table, null, null);
    }

    public void insertError(String error, long mil)
    {
        // Stores one error text with a millisecond timestamp; the rows are read back by
        // selectError in insertion (_id) order.
        Log.d(TAG,TAG + " insertError ");
        error.replace("\'", "\"");
        ContentValues cv = new ContentValues();
        cv.put("error", error);
        cv.put("timestamp", mil); //these Fields should be your String values of actual column names
        db.insert("error", null, cv);
    }

    public List<String> selectError()
    {
        Log.d(TAG,TAG + " selectError ");
        List<String> list = new ArrayList<String>();
        // "timeStamp" here and "timestamp" in insertError name the same column, because SQLite
        // column names are case-insensitive.
        Cursor c = db.query("error",
                new String[]{"error","timeStamp"},
                null,null,null,null,"_id");

        if (c.moveToFirst()) {
            // Each row becomes "text#millis", e.g. error "disk full" at 12345 gives "disk
            // full#12345"; an empty table gives an empty list.
            do {
                String l = "";
                l = c.getString(0);
                l += "#" + c.getLong(1);
                list.add(l);
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return list;

    }


    public List<String> selectAllPackageNames() {
        ArrayList<String> list = new ArrayList<String>();
        // No order clause, so names come back in whatever order SQLite scans the table; an empty
        // registry yields an empty list.
        Cursor c = db.query("plugin",
                new String[]{ "package"},
                null,null,null,null,null);

        if (c.moveToFirst()) {
            do {
                list.add(c.getString(0));
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return list;
    }

    public int selectPackageID(String PackageName) {
        Cursor c = db.query("plugin",
                new String[]{"_id"},
                "package = ?", new String[]{String.valueOf(PackageName)},null,null,null);

        // -1 means the package is not registered; if several rows share the name, the loop leaves
        // the id of the last row returned.
        int ret = -1;
        if (c.moveToFirst()) {
            ret = -1;
            do {
                ret = c.getInt(0);
                Log.d(TAG, TAG + " plugin" + PackageName + " found in db. id =" + ret);
            } while (c.moveToNext());
        } else {
            Log.d(TAG, TAG + " plugin " + PackageName + " NOT found in db.");
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }
        return ret;
    }

    public String selectPackageName(int ID){
        // The integer id is concatenated straight into the where clause; no row gives null here,
        // whereas selectPackageVersion returns an empty string.
        Cursor c =  db.query("plugin",
                new String[]{"package"},
                "_id = " + ID, null ,null, null, null);

        String ret = null;
        if (c.moveToFirst()) {
            ret = c.getString(0);
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }
        return ret;
    }

    public List<String> selectCategoricedPackageID(String what) {
        List<String> list = new ArrayList<String>();
        // Returns every plugin as a flat list alternating id and package, e.g. rows (1,"a") and
        // (2,"b") give ["1","a","2","b"], so callers read it in pairs.
        Cursor c = db.query("plugin",
                new String[]{"_id", "package"},
                null, null, null,null,null);

        if (c.moveToFirst()) {
            do {
                list.add(c.getString(0));
                list.add(c.getString(1));
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return list;
    }

    public String selectPackageVersion(String PackageName) {
        Cursor c =  db.query("plugin",
                new String[]{"version"},
                "package = ?", new String[]{String.valueOf(PackageName)} ,null, null, null);

        // The empty string stands for "not registered"; with duplicate package rows the last
        // version read wins.
        String ret = "";
        if (c.moveToFirst()) {
            do {
                ret = c.getString(0);
            } while (c.moveToNext());
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        return ret;
    }

    public void insertPlugName(String Package, String what, String version) {
        // String.valueOf turns a null argument into the text "null" rather than SQL NULL, so a
        // missing version is stored as that literal.
        db.execSQL("INSERT INTO plugin(package, what, version) values (?, ?, ?)",
                new Object[]{String.valueOf(Package), String.valueOf(what), String.valueOf(version)});
    }

    public void insertToSend(String message, int PlugId, int prio, int  flags, int trys ,String Address) throws RemoteException {
        Log.d(TAG, TAG + "schreib was zum senden in die DB");

        // Both checks reject null and whitespace-only input before anything is written, so the
        // queue never holds an empty message or destination.
        if (message == null || message.trim().length() == 0)
            throw new RemoteException("insertToSend: msg must not be empty!");
        if (Address == null || Address.trim().length() == 0)
            throw new RemoteException("insertToSend: destination must not be empty!");

        // Priority is clamped into 1..4, where a lower number is more urgent: 0 or any negative
        // value becomes 2, 7 becomes 4, and 3 stays 3.
        if (prio < 1)
            prio = 2;
        if (prio > 4)
            prio = 4;

        if (flags < 0)
            flags = 0; //send ohne handshake ist der default
        if (trys < 0)
            trys = 3; //Alle 3 Versuche einen Fehler posten
        ContentValues cv = new ContentValues();
        cv.put("value", message);
        cv.put("sender_id", PlugId);
        cv.put("prio", prio);
        // Every new entry starts unflagged; send_flag 1 is set later for the entry being
        // transmitted, and selectConnectionsWaitingSend treats any value below 2 as still pending.
        cv.put("send_flag", 0);
        cv.put("flag_no_answer", flags);
        cv.put("trys_to_alert", trys);
        // The yyyy-MM-dd HH:mm:ss text is what SQLite's datetime() understands, which lets
        // listToSend and getToSendByAddress order by creation time.
        cv.put("created", getNowTimeString());
        // The destination is stored trimmed, so " host " is queued as "host".
        cv.put("destination", Address.trim());
        // With CONFLICT_REPLACE, a row that collides with an existing unique key replaces that row
        // instead of making the insert fail.
        db.insertWithOnConflict("to_send", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @SuppressLint("SimpleDateFormat")
    private  String getNowTimeString()
    {
        // A new formatter is built on every call, so no SimpleDateFormat instance is shared
        // between threads; the output uses the device's default time zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date dat = new Date();
        return f.format(dat);
    }

    private  String getDateTimeString(Date dat)
    {
        // A null date yields an empty string instead of throwing.
        if(dat == null)
            return "";
        @SuppressLint("SimpleDateFormat") SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return f.format(dat);
    }



    /* liefert Verbindungsparameter */
    public Map getComSettings(String package_name){
        // Collects the connection parameters in a raw map: the address comes from w4n_server_url,
        // timeout and retries from gate_timeout (default 5000) and gate_retries (default 6), and
        // plugin_id is always 0.
        Map list = new HashMap();
        list.put("plugin_id",0);
        list.put("address",getStringSetting("w4n_server_url", "gateway.example:30175"));
        list.put("timeout",getIntSetting("gate_timeout", 5000));
        list.put("retries",getIntSetting("gate_retries", 6));
        // For package "com.x" the command starts as "FRCMD,com.x,_Ping" and is then passed to
        // HelperFunctions.finishGateCmd before being stored.
        String cmd = "FRCMD," + package_name + ",_Ping";
        cmd = HelperFunctions.finishGateCmd(cmd);
        list.put("ping_msg",cmd);
        // The wait is read from a setting whose name says seconds, defaulting to 61.
        list.put("ping_msg_wait",getIntSetting("w4n_ping_intervall_sec", 61));
        return list;
    }




    public void insertFilePhath(String path, int read) {
        // A plain insert, so adding the same path twice creates two rows; selectFileRead then
        // reports the read value of the last row returned.
        ContentValues cv = new ContentValues();
        cv.put("path", path);
        cv.put("read",read);
        db.insert("file_path", null, cv); //these Fields should be your String values of actual column names
    }

    public int deleteFromFilePath(String path) {
        // Matches the exact path and returns how many rows were removed, which is 0 when the path
        // is unknown.
        return db.delete("file_path", "path = ?", new String[]{path});
    }


    public int deleteFromSendById(int id) {
        // Returns the number of queue rows removed, 0 when the id does not exist.
        return db.delete("to_send","_id = '" + id + "'", null);
    }

    public int deleteFromSendByDestination(String Address) {
        // Removes every queued entry for that destination, whatever its flag or priority.
        return db.delete("to_send","destination = ?", new String[]{String.valueOf(Address)});
    }

    public int deleteFromSendByContains(String contains) {
        // The argument is used as a LIKE pattern without adding wildcards, so "%PING%" removes any
        // value containing PING, while "PING" matches only a whole value (case-insensitive for
        // ASCII).
        return db.delete("to_send","value LIKE ?", new String[]{String.valueOf(contains)});
    }

    public int restPrDef(boolean keep, String liste) {


        // Clears the whole predef table first; the returned count is the number of rows deleted,
        // not the number inserted.
        int ret = db.delete("predef", null, null);
        if(LOGGING) Log.d(TAG, TAG + "predef deleted");
        String[] private_CMDs = null;
        // Items are separated by "~" and trimmed, so "a ~ b~c" stores "a", "b" and "c"; a trailing
        // "~" adds nothing, and an empty string stores one empty item. A null list throws here,
        // after the table has already been cleared.
        private_CMDs = liste.split("~");
        for (String  c: private_CMDs) {
            ContentValues cv = new ContentValues();
            cv.put("value", c.trim());
            if(LOGGING) Log.d(TAG, TAG + "INSERT INTO predef(value) values ('" + c.trim() + "')");
            // Rows are inserted in list order, and selectAllPredefined reads them back in that
            // same _id order.
            db.insert("predef", null, cv);
        }



        return ret;
    }

    public List<String> selectFilePath() {
        List<String> list = new ArrayList<String>();

        // Returns every stored path with no filter or ordering; an empty table gives an empty
        // list.
        Cursor c = db.query("file_path",
                new String[]{"path"},
                null,
                null,
                null,
                null,
                null);

        if (c.moveToFirst()) {
            do {
                list.add(c.getString(0));
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return list;
    }

    public int selectFileRead(String path) {
        // -1 signals that the path is not stored; with duplicate rows the last one read supplies
        // the value.
        int ret = -1;
        Cursor c = db.query("file_path",
                new String[]{"read"},
                "path = ?",
                new String[]{path},
                null,
                null,
                null);

        if (c.moveToFirst()) {
            do {
                ret = c.getInt(0);
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return ret;
    }

    /**
     *
     * @param strID ID
     * @param strValue Value
     * @param iType Type: 0 int, 1 long, 2 float, 3 string, 4 bool
     */
    public void setSetting(String strID, String strValue, int iType)
    {
        //make sure, setting with that id is already present...
        Cursor cur = db.query("shared_settings", new String[]{"data_type"},
                "_id = ?", new String[]{String.valueOf(strID)}, null, null, null);


        // last_change is epoch milliseconds and is read back by getSettingLastChange and
        // getSharedSetting.
        ContentValues cv = new ContentValues();
        cv.put("value", strValue);
        cv.put("data_type", iType);
        cv.put("last_change", new java.util.Date().getTime());
        // The probe decides between updating an existing row and inserting a new one with _id set;
        // the cursor is closed in both branches before the write.
        if(cur.moveToFirst())
        {
            cur.close();
            db.update("shared_settings", cv, "_id = ?", new String[]{strID});
        }
        else
        {
            cur.close();
            cv.put("_id", strID);
            db.insert("shared_settings", null, cv);
        }
    }

    public void setSettingInfo(String id, String id_old, int modifier, int originPlugin, String value_standard){
        // The five positional values must follow the table's column order: id, old id, modifier,
        // origin plugin, default value; a row that conflicts on a unique key is replaced.
        String SQL = "INSERT OR REPLACE INTO shared_settings_info VALUES(?,?,?,?,?);";
        db.execSQL(SQL, new Object[]{String.valueOf(id), String.valueOf(id_old), modifier, originPlugin,
                String.valueOf(value_standard)});
    }

    public Map getSettingInfo_NewByOldName(){

        // The single projection string "_id,id_old" is placed into the SELECT as written, so the
        // cursor still has two columns.
        Cursor cur = db.query("shared_settings_info",
                new String[]{"_id,id_old"},
                null,null,null,null,null);
        Map map = new HashMap();

        if (cur.moveToFirst()) {
            // The map goes from old id to new id; if two rows share an old id, the later row
            // overwrites the earlier one.
            do {
                String value_ID = cur.getString(0);
                String key = cur.getString(1);
                map.put(key, value_ID);
            } while (cur.moveToNext());
        }
        cur.close();
        return map;
    }

    public Map getAllVisibleSettingInfos(){

        Cursor cur = db.query("shared_settings_info",
                new String[]{"_id", "modifier", "origin_plugin", "value_standard"},
                "modifier != 0",null,null,null,null);

        // The result stays null, not an empty map, when no row matches, so callers have to test
        // for null.
        Map map = null;
        if (cur.moveToFirst()) {
            map = new HashMap();
            do {
                // Every entry is typed as string (code 3) and carries the default value
                // (value_standard) as its strValue, keyed by _id; unlike getAllVisibleSettings,
                // negative modifiers are included here because the filter is != 0.
                SharedSettingsObject v = new SharedSettingsObject(3); // string
                v.strID = cur.getString(0);
                v.iModifier = cur.getInt(1);
                v.iOriginPlugin = cur.getInt(2);
                v.strValue = cur.getString(3);
                map.put(v.strID, v);
            } while (cur.moveToNext());
        }
        cur.close();
        return map;
    }

    public void setIntSetting(String strID, int iValue) {
        // The typed setters turn their value into text and tag it with the matching code from
        // setSetting's list, e.g. 1.5f is stored as "1.5" with type 2.
        setSetting(strID, iValue+"", 0);
    }
    public void setLongSetting(String strID, long lValue) {
        setSetting(strID, lValue+"", 1);
    }
    public void setFloatSetting(String strID, float fValue) {
        setSetting(strID, fValue+"", 2);
    }
    public void setBoolSetting(String strID, boolean bValue) {
        // Booleans are stored as "1" or as an empty string, and getBoolSetting treats any
        // non-empty value as true.
        String strTrue = "1";
        String strFalse = "";
        setSetting(strID, bValue ? strTrue : strFalse, 4);
    }
    public void setStringSetting(String strID, String strValue) {
        setSetting(strID, strValue, 3);
    }

    public long getSettingLastChange(String id){
        // -1 means no row exists for the id; the break stops after the first row.
        long ret = -1;
        Cursor cur = db.query("shared_settings",
                new String[]{"last_change"},
                "_id = ?",
                new String[]{String.valueOf(id)},
                null,
                null,
                null);

        if (cur.moveToFirst()) {
            do {
                ret = cur.getLong(0);
                break;
            } while (cur.moveToNext());
        }
        if (!cur.isClosed()) {
            cur.close();
        }
        return ret;
    }

    public int getIntSetting(String strID, int iDefault)
    {
        String strValue = null;
        boolean bAnswer = false;
        // -1 stays only when no row exists, which later keeps a missing id from being logged as a
        // type mismatch.
        int iDataType = -1;
        Cursor cur = db.query("shared_settings",
                new String[]{"value","data_type"},
                "_id = ?",
                new String[]{String.valueOf(strID)},
                null,
                null,
                null);

        if (cur.moveToFirst()) {
            do {
                strValue = cur.getString(0);
                iDataType = cur.getInt(1);
                // The value is used only if it was stored as an int (code 0): "42" with type 0
                // returns 42, while "42" with type 1 returns the default.
                bAnswer = (iDataType == 0);
                break;
            } while (cur.moveToNext());
        }
        if (!cur.isClosed()) {
            cur.close();
        }
        if(bAnswer)
        {
            try {
                // A stored value that is not an integer, such as "4.2", is logged and replaced by
                // the default.
                return Integer.parseInt(strValue);
            } catch (Exception e){
                Log.e(TAG, TAG + " shared_setting data error. Value  '" + strValue + "' could not be cast to int");
                return iDefault;
            }

        }
        else
        {
            // A non-negative code means a row exists but holds another type; a missing row returns
            // the default silently.
            if (iDataType >= 0)
                Log.e(TAG, TAG + " can't use getIntSetting for '" + strID + "' . That is of data_type " + SharedSettings.getTypeString(iDataType));
        }
        return iDefault;
    }

    public long getLongSetting(String strID, long lDefault)
    {
        String strValue = null;
        boolean bAnswer = false;
        int iDataType = -1;
        Cursor cur = db.query("shared_settings",
                new String[]{"value","data_type"},
                "_id = ?",
                new String[]{String.valueOf(strID)},
                null,
                null,
                null);

        if (cur.moveToFirst()) {
            do {
                strValue = cur.getString(0);
                iDataType = cur.getInt(1);
                // Same flow as getIntSetting, but only code 1 (long) is accepted.
                bAnswer = (iDataType == 1);
                break;
            } while (cur.moveToNext());
        }
        if (!cur.isClosed()) {
            cur.close();
        }
        if(bAnswer)
        {
            try {
                return Long.parseLong(strValue);
            } catch (Exception e){
                Log.e(TAG, TAG + " shared_setting data error. Value  '" + strValue + "' could not be cast to long");
                return lDefault;
            }

        }
        else
        {
            if (iDataType >= 0)
                Log.e(TAG, TAG + " can't use getLongSetting for '" + strID + "' . That is of data_type " + SharedSettings.getTypeString(iDataType));
        }
        return lDefault;
    }

    public float getFloatSetting(String strID, float fDefault)
    {
        String strValue = null;
        boolean bAnswer = false;
        int iDataType = -1;
        Cursor cur = db.query("shared_settings",
                new String[]{"value","data_type"},
                "_id = ?",
                new String[]{String.valueOf(strID)},
                null,
                null,
                null);

        if (cur.moveToFirst()) {
            do {
                strValue = cur.getString(0);
                iDataType = cur.getInt(1);
                // Same flow again, accepting only code 2; Float.parseFloat also accepts forms such
                // as "1e3", which gives 1000.0.
                bAnswer = (iDataType == 2);
                break;
            } while (cur.moveToNext());
        }
        if (!cur.isClosed()) {
            cur.close();
        }
        if(bAnswer)
        {
            try {
                return Float.parseFloat(strValue);
            } catch (Exception e){
                Log.e(TAG, TAG + " shared_setting data error. Value  '" + strValue + "' could not be cast to float");
                return fDefault;
            }

        }
        else
        {
            if (iDataType >= 0)
                Log.e(TAG, TAG + " can't use getFloatSetting for '" + strID + "' . That is of data_type " + SharedSettings.getTypeString(iDataType));
        }
        return fDefault;
    }

    public boolean getBoolSetting(String strID, boolean bDefault)
    {
        String strValue = "";
        boolean bAnswer = false;
        Cursor cur = db.query("shared_settings",
                new String[]{"value","data_type"},
                "_id = ?",
                new String[]{String.valueOf(strID)},
                null,
                null,
                null);

        if (cur.moveToFirst()) {
            do {
                strValue = cur.getString(0);
                // Only code 4 counts as a boolean; on any other type or a missing row the default
                // is returned without a log entry.
                bAnswer = (cur.getInt(1) == 4);
                break;
            } while (cur.moveToNext());
        }
        if (!cur.isClosed()) {
            cur.close();
        }
        if(bAnswer)
            return (strValue.length() > 0);
        else return bDefault;
    }


    public String getStringSetting(String strID, String strDefault){
        // The data_type is not checked, so an int setting stored as "42" comes back as "42"; a
        // NULL value column returns null, not the default.
        String strAnswer = strDefault;
        Cursor cur = db.query("shared_settings",
                new String[]{"value"},
                "_id = ?",
                new String[]{String.valueOf(strID)},
                null,
                null,
                null);

        if (cur.moveToFirst()) {
            do {
                strAnswer = cur.getString(0);
                break;
            } while (cur.moveToNext());
        }
        if (!cur.isClosed()) {
            cur.close();
        }
        return strAnswer;
    }



    public SharedSettingsObject getSharedSetting(String strID)
    {
        Cursor cur = db.query("shared_settings",
                new String[]{"value","data_type", "last_change"},
                "_id = ?",
                new String[]{String.valueOf(strID)},
                null,
                null,
                null);


        // Returns null when the id has no row; otherwise the object is typed from the stored
        // data_type code.
        if (cur.moveToFirst()) {
            int iDataType = cur.getInt(1);
            SharedSettingsObject ss = new SharedSettingsObject(iDataType);

            ss.strValue = cur.getString(0);
            ss.strID = strID;
            ss.lLastChange_unix = cur.getLong(2);

            if (!cur.isClosed()) {
                cur.close();
            }
            // Metadata for a per-user variant is looked up under its base id: "volume_user" reads
            // the info of "volume", and lastIndexOf removes only the final suffix, so
            // "a_user_user" becomes "a_user".
            String strID_argh = strID;
            if(strID.endsWith("_user"))
                strID_argh = strID.substring(0,strID.lastIndexOf("_user"));
            Cursor cur2 = db.query("shared_settings_info",
                    new String[]{"modifier","origin_plugin"},
                    "_id = ?",
                    new String[]{strID_argh},
                    null,
                    null,
                    null);

            if (cur2.moveToFirst()){
                ss.iModifier = cur2.getInt(0);
                ss.iOriginPlugin = cur2.getInt(1);
                cur2.close();
            }
            else
            {
                // Without an info row, the setting gets its id as display name, modifier 0 and
                // origin plugin -2, so callers can tell it has no metadata.
                cur2.close();
                ss.strDisplayName = ss.strID;
                ss.strDescription = "";
                ss.iModifier = 0;
                ss.iOriginPlugin = -2;
            }
            return ss;
        }
        if (!cur.isClosed()) {
            cur.close();
        }
        return null;
    }

    public List<SharedSettingsObject> getAllVisibleSettings()
    {
        List<SharedSettingsObject> list = new ArrayList<SharedSettingsObject>();
        // The debug setting switches between two modes: normally only settings with metadata and a
        // visibility bit are listed, while in debug mode every setting that has a value is listed.
        boolean bDebugShowSettings = getBoolSetting("w4n_debug_show_settings", false);
        if(!bDebugShowSettings){
            // Only info rows with a positive modifier are read, ordered by origin plugin so
            // settings of one plugin stay together.
            Cursor cur = db.query("shared_settings_info",
                    new String[]{"_id", "modifier", "origin_plugin"},
                    "modifier > 0",
                    null,
                    null,
                    null,
                    "origin_plugin ASC");
            if (cur.moveToFirst()) {
                do {
                    String strId = null;
                    int iModifier = cur.getInt(1);
                    // Visibility comes from bit 0x1 or bit 0x400: a modifier of 5 or 1024 is
                    // listed, while 2 is skipped.
                    if((iModifier & 1) > 0 || (iModifier & 0x400) > 0){
                        strId = cur.getString(0);
                        int iPlugind = cur.getInt(2);
                        int iDataType = 0;
                        boolean bIDFound = false;
                        String strValue = "";
                        Cursor cur2 = db.query("shared_settings",
                                new String[]{"value","data_type"},
                                "_id = ?",
                                new String[]{String.valueOf(strId)},
                                null,
                                null,
                                null);
                        if (cur2.moveToFirst()) {

                            strValue = cur2.getString(0);
                            iDataType = cur2.getInt(1);
                            bIDFound = true;
                        }
                        cur2.close();
                        // A setting is skipped when it has metadata but no stored value, or when
                        // its type code is negative.
                        if(bIDFound && iDataType >= 0)
                        {
                            SharedSettingsObject ssn_obj = null;
                            // int, long, bool, string, float
                            if(iDataType == 0 ||
                                    iDataType == 1 ||
                                    iDataType == 4 ||
                                    iDataType == 3 ||
                                    iDataType == 2
                                    )
                            {
                                ssn_obj = new SharedSettingsObject(iDataType);
                            }
                            else {
                                // Type codes outside 0..4 are logged and the setting is left out
                                // of the list.
                                Log.e(TAG, TAG + " getAllVisibleSettings: illegal iDataType=" + iDataType + " for Setting " + strId);
                            }
                            if(ssn_obj != null){
                                ssn_obj.iModifier = iModifier;
                                ssn_obj.iOriginPlugin = iPlugind;
                                ssn_obj.strID = strId;
                                ssn_obj.strValue = strValue;
                                list.add(ssn_obj);
                            }

                        }
                    }

                } while (cur.moveToNext());
            }
            cur.close();
        }
        else
        {
            //take all settings from shared_settings that have a value
            Cursor cur = db.query("shared_settings",
                    new String[]{"_id","value","data_type"},
                    null,
                    null,
                    null,
                    null,
                    null);
            if (cur.moveToFirst()) {
                do {
                    String strId = cur.getString(0);
                    String strValue = cur.getString(1);
                    // In a do-while loop, continue jumps to the moveToNext() condition, so an
                    // empty or NULL value skips the row without stalling the cursor.
                    if(strValue == null || strValue.length() <=0)
                        continue;
                    int iDataType = cur.getInt(2);
                    // Debug mode passes the stored type code through unchecked and labels each
                    // entry so it is recognisable as a debug listing.
                    SharedSettingsObject ssn_obj = new SharedSettingsObject(iDataType);
                    ssn_obj.strValue = strValue;
                    ssn_obj.strID = strId;
                    ssn_obj.strDescription = "debug!";
                    ssn_obj.strDisplayName = strId + "(debug)";
                    list.add(ssn_obj);
                } while (cur.moveToNext());
            }
            cur.close();
        }

        return list;
    }

    public List<String> listToSend(String destination) {
        List<String> list = new ArrayList<String>();
        // Ordered by priority (most urgent first) and, within a priority, newest first.
        Cursor c = db.query("to_send",
                new String[]{"value", "_id", "created", "prio", "destination", "flag_no_answer"},
                "destination = ?",new String[]{String.valueOf(destination)},null,null,"prio ASC,datetime(\"created\") DESC");

        if (c.moveToFirst()) {
            // The header row is added only when at least one entry exists, so an empty queue gives
            // an empty list rather than a bare header.
            list.add("lftNr,Prio,NoAnswer,created,message");
            do {
                // Every row begins with the literal "1" in the lftNr column, e.g.
                // "1,2,0,<created>,hello" for priority 2 with flag 0.
                String l = "1";
                l += "," + c.getInt(3);
                l += "," + c.getInt(5);
                l += "," + c.getString(2);
                l += "," + c.getString(0);
                list.add(l);
            } while (c.moveToNext());
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }
        return list;
    }

    public List<String> selectToSend(int Id) {
        List<String> list = new ArrayList<String>();
        if(LOGGING) Log.d(TAG, TAG + " PIGateAppS SELECT _id, value, send_flag, prio FROM to_send WHERE sender_id = '" + Id + "' ORDER BY prio LIMIT 1");
        // The order argument carries LIMIT 1, so the list is either empty or exactly four strings:
        // id, value, send_flag and priority of this sender's most urgent entry.
        Cursor c = db.query("to_send",
                new String[]{"_id", "value", "send_flag", "prio"},
                "sender_id = '" + Id + "'",null,null,null,"prio LIMIT 1");

        if (c.moveToFirst()) {
            do {
                list.add(c.getString(0));
                list.add(c.getString(1));
                list.add(c.getString(2));
                list.add(c.getString(3));
            } while (c.moveToNext());
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }
        return list;
    }

    public List<String> selectConnectionsWaitingSend() {
        List<String> list = new ArrayList<String>();

        // The distinct query returns each destination once if it has at least one entry whose
        // send_flag is 0 or 1.
        Cursor c = db.query(true,
                "to_send",
                new String[]{"destination"},
                "send_flag<2",null,null,null,null,null);

        if (c.moveToFirst()) {
            do {
                list.add(c.getString(0));
            } while (c.moveToNext());
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }
        return list;
    }

    public List<SendObject> getAllToSend(){
        List<SendObject> list = new ArrayList<SendObject>();
        // Returns every queued entry in table order, with no filter for destination or flag.
        Cursor cursor =db.query("to_send",
                new String[]{"value", "_id", "sender_id", "prio", "flag_no_answer","trys_to_alert", "destination", "created"},
                null, null,null,null,null);
        if (cursor.moveToFirst()) {
            do {
                SendObject cSen = new SendObject();
                cSen.toSend = cursor.getString(0);
                cSen.Address = cursor.getString(6);
                cSen.id = cursor.getInt(1);
                cSen.plugin_id = cursor.getInt(2);
                cSen.prio = cursor.getInt(3);
                cSen.flag_no_answer = cursor.getInt(4);
                cSen.trys_to_alert = cursor.getInt(5);
                cSen.created = cursor.getString(7);
                list.add(cSen);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    public SendObject getToSendByAddress(String Address) {
        SendObject cSendObject = null;
        // A null or blank address returns null before any query runs.
        if(Address == null || Address.trim().length() == 0){
            return null;
        }
        Cursor cursor = null;
        try {
            // entry currently flagged for sending
            cursor = db.query("to_send",
                    new String[]{"value", "_id", "sender_id", "prio", "flag_no_answer", "trys_to_alert"},
                            "destination = ? AND send_flag = 1",new String[]{Address},null,null,"prio LIMIT 1");

            // If an entry is already flagged for this destination, a priority-1 entry is returned
            // at once, since nothing can be more urgent.
            if (cursor.moveToFirst()) {
                cSendObject = new SendObject();
                cSendObject.toSend = cursor.getString(0);
                cSendObject.Address = Address.trim();
                cSendObject.id = cursor.getInt(1);
                cSendObject.plugin_id = cursor.getInt(2);
                cSendObject.prio = cursor.getInt(3);
                cSendObject.flag_no_answer = cursor.getInt(4);
                cSendObject.trys_to_alert = cursor.getInt(5);
                cursor.close();
                if (cSendObject.prio == 1) {
                    return cSendObject;
                }
                // an entry with higher priority replaces the flagged one
                cursor = db.query("to_send",
                        new String[]{"value", "_id", "sender_id", "prio" ,"flag_no_answer", "trys_to_alert", "created"},
                        "destination = ? AND prio < " + cSendObject.prio,new String[]{Address},null,null,"prio ASC, datetime(\"created\") ASC LIMIT 1");
                // Example: flagged entry with priority 3 and a queued entry with priority 2; the
                // priority-2 entry is returned and the old one's flag is reset to 0. This method
                // does not set the new entry's flag.
                if (cursor.moveToFirst()) {
                    int id = cSendObject.id;
                    cSendObject = new SendObject();
                    cSendObject.toSend = cursor.getString(0);
                    cSendObject.Address = Address.trim();
                    cSendObject.id = cursor.getInt(1);
                    cSendObject.plugin_id = cursor.getInt(2);
                    cSendObject.prio = cursor.getInt(3);
                    cSendObject.flag_no_answer = cursor.getInt(4);
                    cSendObject.trys_to_alert = cursor.getInt(5);
                    db.execSQL("UPDATE to_send SET send_flag= 0 WHERE _id=" + id);
                }
            } else {
                cursor.close();
                // With nothing flagged, the most urgent and then oldest entry for the destination
                // is returned, or null when the destination has no entries.
                cursor = db.query("to_send",
                        new String[]{"value", "_id", "sender_id", "prio", "flag_no_answer", "trys_to_alert", "created"},
                                "destination = ?",new String[]{Address},null,null,"prio ASC,datetime(\"created\") ASC LIMIT 1");

                if (cursor.moveToFirst()) {
                    cSendObject = new SendObject();
                    cSendObject.toSend = cursor.getString(0);
                    cSendObject.Address = Address.trim();
                    cSendObject.id = cursor.getInt(1);
                    cSendObject.plugin_id = cursor.getInt(2);
                    cSendObject.prio = cursor.getInt(3);
                    cSendObject.flag_no_answer = cursor.getInt(4);
                    cSendObject.trys_to_alert = cursor.getInt(5);
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            return cSendObject;
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return cSendObject;
    }

    public SendObject getToSendById(int iID) {

        SendObject cSenCls = null;

        // Looks up a single entry by id and returns null when it does not exist; the stored
        // destination is trimmed again on read.
        Cursor c = db.query("to_send",
                    new String[]{"value", "_id", "sender_id", "prio", "destination", "flag_no_answer", "trys_to_alert"},
                "_id = " + iID,null,null,null,"prio ASC,datetime(\"created\") ASC LIMIT 1");
        if (c.moveToFirst()) {
            cSenCls = new SendObject();
            cSenCls.toSend = c.getString(0);
            cSenCls.id = c.getInt(1);
            cSenCls.plugin_id = c.getInt(2);
            cSenCls.prio = c.getInt(3);
            cSenCls.Address = c.getString(4).trim();
            cSenCls.flag_no_answer = c.getInt(5);
            cSenCls.trys_to_alert = c.getInt(6);
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return cSenCls;
    }

    @SuppressLint("UseSparseArrays")
    public Map getToSendByContains(String Filter,String Address) {
        Map list = null;

        // A blank address gives null, while an address with no matching rows gives an empty map.
        if(Address == null || Address.trim().length() == 0){
            return null;
        }

        list = new HashMap();
        Cursor c = null;
        c = db.query("to_send",
                new String[]{"_id", "send_flag"},
                "destination = ? AND value LIKE ?",new String[]{Address, String.valueOf(Filter)},null,null,null);

        if (c.moveToFirst()) {
                do {
                    // Maps each matching row id (as an Integer key) to whether that entry is
                    // currently flagged for sending; Filter is used as a LIKE pattern as passed.
                    list.put(c.getInt(0),(c.getInt(1)==1));
                } while (c.moveToNext());
            }

        if (c != null && !c.isClosed()) {
            c.close();
        }
        return list;
    }


    public boolean getToSendConnectionAlert(){
        boolean ReturnValue = false;
        Cursor c = null;

        // True as soon as any queued entry, for any destination, still has trys_to_alert above 0.
        c = db.query("to_send",
                    new String[]{"trys_to_alert"},
                "trys_to_alert > 0",null,null,null,null);

        if (c.moveToFirst()) {
                ReturnValue = true;
            }

        if (c != null && !c.isClosed()) {
            c.close();
        }
        return ReturnValue;
    }

    public void setToSendFlag(int iID, String Address,boolean Value_Toggle) {
        int Value = 0;
        // When toggling on, every flag for the destination is cleared first, so the chosen entry
        // ends up as the only flagged one for that address.
        if ( Value_Toggle)
        {
            resetToSendFlagsForAddress(Address);
            Value = 1;
        }

        // Clears all flags for the destination in both cases, so passing false leaves none of its
        // entries flagged, including iID.
        db.execSQL("UPDATE to_send SET send_flag= " + 0 + " WHERE destination=?", new Object[]{String.valueOf(Address)});
        db.execSQL("UPDATE to_send SET send_flag= " + Value + " WHERE _id=" + iID);
    }

    public void resetToSendFlagsForAddress(String Address) {
        // Sets send_flag to 0 on every entry of the destination, making them all eligible again
        // for getToSendByAddress's unflagged path.
        db.execSQL("UPDATE to_send SET send_flag= " + 0 + " WHERE destination =?", new Object[]{String.valueOf(Address)});
    }

    // not implemented, always returns -2
    public long insertComSettingsIfNotExists(int id, String value, int intPrio, int iTimeOut, String address, int sender_id) {
        return -2L;
    }

    public int selectAnzahl(int PlugId, int send_flag) {
        int anzahl = 0;
        if(LOGGING) Log.d(TAG, TAG + " PIGateApp SELECT count(_id) FROM to_send WHERE send_flag ='" + send_flag + "' AND sender_id = '" + PlugId + "';");
        // count() always returns exactly one row, so the loop runs once and an unmatched filter
        // yields 0.
        Cursor c = db.rawQuery("SELECT count(_id) FROM to_send WHERE send_flag ='" + send_flag + "' AND sender_id = '" + PlugId + "';", null);

        if (c.moveToFirst()) {
            do {
                anzahl = c.getInt(0);
            } while (c.moveToNext());
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        return anzahl;
    }

    public void updateToSend(int key, int send_flag){
        // The meaning of key depends on the flag: with 0 it is a sender id and clears that
        // sender's in-flight rows; with 1 it is a row _id to mark. Any other value does nothing.
        if(send_flag == 0){

            if(LOGGING) Log.d(TAG, TAG + " PIGateApp UPDATE to_send SET send_flag='" + send_flag + "' WHERE sender_id = '" + key + "' AND send_flag = '1'");
            db.execSQL("UPDATE to_send SET send_flag='" + send_flag + "' WHERE sender_id = '" + key + "' AND send_flag = '1'");

        }
        else if(send_flag == 1){
            if(LOGGING) Log.d(TAG, TAG + " PIGateApp UPDATE to_send SET send_flag='" + send_flag + "' WHERE _id = '" + key + "'" );
            // Example: updateToSend(7, 0) unflags sender 7's entries that have flag 1, whereas
            // updateToSend(7, 1) flags the row whose _id is 7.
            db.execSQL("UPDATE to_send SET send_flag='" + send_flag + "' WHERE _id = '" + key + "'");

        }
    }

    public void updatePlugVers(String package_name, int version){
        Log.d(TAG, TAG + "UPDATE plugin SET version='" + version + "' WHERE package = '" + package_name + "'");
        // The int version is written as quoted text, while the package name is bound as a
        // parameter.
        db.execSQL("UPDATE plugin SET version='" + version +  "' WHERE package = ?", new Object[]{String.valueOf(package_name)});

    }


    public void insertNmea(String[] nmea) {

        // The array needs at least ten elements; only the first one is checked, and any other null
        // element is concatenated as the text 'null'.
        if (nmea[0] != null) {
            // Each call appends a new row, and nothing here removes older fixes.
            db.execSQL("INSERT INTO last_nema" +
                    "(lat, lat_hemi, lon, lon_hemi, alt, speed, heading, date, time, valid) values ('" +
                    nmea[0] + "', '" +
                    nmea[1] + "', '" +
                    nmea[2] + "', '" +
                    nmea[3] + "', '" +
                    nmea[4] + "', '" +
                    nmea[5] + "', '" +
                    nmea[6] + "', '" +
                    nmea[7] + "', '" +
                    nmea[8] + "', '" +
                    nmea[9] + "')"
            );
            Log.d(TAG, TAG + " Gps NMEA in DB nmea[0] " + nmea[0]);
        }
    }

    public String[] selectNmea(){
        String[] temp = new String[10];
        // The order "_id LIMIT 1" reads the row with the lowest id, i.e. the earliest stored fix
        // still in the table.
        Cursor c = db.query("last_nema",
                new String[]{"lat","lat_hemi","lon","lon_hemi","alt","speed","heading","date","time", "valid"},
                null,null,null,null,"_id LIMIT 1");

        // The array always has ten slots, in the same order insertNmea writes them; an empty table
        // leaves all of them null.
        if (c.moveToFirst()) {
            do {
                temp[0] = c.getString(0);
                temp[1] = c.getString(1);
                temp[2] = c.getString(2);
                temp[3] = c.getString(3);
                temp[4] = c.getString(4);
                temp[5] = c.getString(5);
                temp[6] = c.getString(6);
                temp[7] = c.getString(7);
                temp[8] = c.getString(8);
                temp[9] = c.getString(9);
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return temp;
    }

    public int selectAnzNEMA() {
        int anzahl = 0;

        // Counts the stored fixes, returning 0 for an empty table.
        Cursor c = db.rawQuery("SELECT count(_id) FROM last_nema", null);

        if (c.moveToFirst()) {
            do {
                anzahl = c.getInt(0);
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return anzahl;
    }

    public List<String> selectAll(String PlugId, int read) {
        List<String> list = new ArrayList<String>();
        Cursor c = db.query("msg_in",
                new String[]{"_id", "msg", "timeInMilli", "read"},
                "read != 'timed'",null,null,null,"_id desc");

        if (c.moveToFirst()) {
            do {
                // Output alternates id and "time::msg::read", newest first, e.g. ["12",
                // "5000::hello::no"].
                list.add(c.getString(0));
                String row = c.getString(2);
                row += "::" + c.getString(1);
                row += "::" + c.getString(3);
                list.add(row);
            } while (c.moveToNext());
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }
        return list;
    }

    public void insertMsgOut(String PackageName, int id, String msg, String pos, long timeInMilli) {
        ContentValues cv = new ContentValues();
        cv.put("msg", msg);
        // Replace-on-conflict means that a row colliding with an existing unique key replaces that
        // row.
        cv.put("pos", pos); //these Fields should be your String values of actual column names
        cv.put("timeInMilli", timeInMilli);
        cv.put("sender_id", id);
        db.insertWithOnConflict("msg_out", null,cv,SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String selectMsg(int Id, String where) {
        String ret = "";
        // The where argument is a table name, so this serves both the incoming and the outgoing
        // message tables; the result is "msg:;read" such as "hello:;no", or "" when the id is
        // missing.
        Cursor c = db.rawQuery("SELECT msg, read FROM " + where + " WHERE _id = " + Id + ";", null);

        if (c.moveToFirst()) {
            ret = c.getString(0);
            ret += ":;" + c.getString(1);
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }
        return ret;
    }

    public String selectMsgOut(int Id, String where) {
        String ret = "";
        // Same lookup as selectMsg but only reads the text, suited to tables without a read
        // column; "" when missing.
        Cursor c = db.rawQuery("SELECT msg FROM " + where + " WHERE _id = " + Id + ";", null);

        if (c.moveToFirst()) {
            ret = c.getString(0);
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }
        return ret;
    }

    public void deleteMsgID(int Id, String where) {
        // Deletes one row by id from the named table; nothing signals whether a row existed.
        db.delete(where, "_id =" + Id, null);
    }

    public void updateMsg(int Id, String read) {
        // The read column holds status words; selectAll hides 'timed' and updateMsgTimed resets it
        // to 'no'.
        db.execSQL("UPDATE msg_in SET read = ? WHERE _id = '" + Id + "'", new Object[]{String.valueOf(read)});
    }

    public void updateFilePath(String path, int readed) {

        ContentValues cv = new ContentValues();
        cv.put("read", readed);
        // This only updates, so a path that was never inserted stays absent and the logged change
        // count is 0.
        int changed = db.update("file_path", cv, "path = ?", new String[]{path});

        if(LOGGING)Log.d(TAG, TAG + " update file_path read = " + readed + " where path =" + path + " CHANGED=" + changed);

    }

    public void updateMsgTimed() {
        // Returns every 'timed' message to unread in one statement, making them visible to
        // selectAll again.
        db.execSQL("UPDATE msg_in SET read = 'no' WHERE read = 'timed'");
    }

    public int selectNewesMsgId() {
        int ret = 0;

        // Returns the highest message id, or 0 when there are no messages.
        Cursor c = db.rawQuery("SELECT _id from msg_in ORDER BY _id DESC LIMIT 1;", null);

        if (c.moveToFirst()) {
            ret = c.getInt(0);
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }
        return ret;
    }

    public List<String> selectAllOut(String PlugId, int read) {
        List<String> list = new ArrayList<String>();
        Cursor c = db.query("msg_out",
                new String[]{"_id", "msg", "timeInMilli"},
                null,null,null,null,"_id desc");

        // Output alternates id and "time::msg", newest first, e.g. ["4", "9000::ok"].
        if (c.moveToFirst()) {
            do {
                list.add(c.getString(0));
                String row = c.getString(2);
                row += "::" + c.getString(1);
                list.add(row);
            } while (c.moveToNext());
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }
        return list;
    }

    public void insertMsgIn(String PackageName, String msg, String pos, long timeInMilli, String read, int id) {
        ContentValues cv = new ContentValues();
        cv.put("msg", msg);
        cv.put("pos", pos); //these Fields should be your String values of actual column names
        cv.put("timeInMilli", timeInMilli);
        cv.put("read", read);
        cv.put("sender_id", id);
        // Incoming messages are written with their read status, which selectAll and updateMsgTimed
        // later filter on.
        db.insertWithOnConflict("msg_in", null,cv,SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<String> selectAllPredefined() {
        Log.d(TAG, TAG + " selectAllPredefined caled");
        List<String> list = new ArrayList<String>();
        // Read in _id order, so texts appear in the order restPrDef inserted them.
        Cursor c = db.query("predef",
                new String[]{"value"},
                null,null,null,null,"_id");

        if (c.moveToFirst()) {
            do {
                list.add(c.getString(0));
                Log.d(TAG, TAG + " Predefined = " + c.getString(0));
            } while (c.moveToNext());
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }
        return list;
    }


    /* Delivery tours and the actions on them */

    private String lastError = null;

    /**
     * Set only by failures in saveTour and deleteAllTourActions, and never cleared on success, so
     * it may describe an older failure.
     */
    public String getLastError() {
        return lastError;
    }

    public DBTour getTour(String tourNr) {
        // Tours are looked up by their number; the whole tour lives in the data blob.
        Cursor c = db.query("tour", new String[]{"data"}, "tour_nr = ?", new String[]{tourNr}, null, null, null);
        try {
            if (!c.moveToFirst())
                return null;
            Parcel p = Parcel.obtain();
            byte[] data = c.getBlob(0);
            p.unmarshall(data, 0, data.length);
            // unmarshall leaves the parcel positioned at its end, so it is rewound before CREATOR
            // reads from the start.
            p.setDataPosition(0);
            DBTour tour = DBTour.CREATOR.createFromParcel(p);
            p.recycle();
            return tour;
        } finally {
            // The finally block closes the cursor on both the found and the not-found return.
            c.close();
        }
    }

    public boolean saveTour(DBTour tour) {
        try {
            Parcel p = Parcel.obtain();
            // Serialises the tour through its own Parcel writer; the bytes from marshall() are
            // what getTour reads back.
            tour.writeToParcel(p, 0);
            ContentValues cv = new ContentValues();
            cv.put("tour_nr", tour.TourNr);
            cv.put("data", p.marshall());
            p.recycle();
            // A row that collides on a unique key is replaced, so saving a tour whose number
            // already exists can overwrite the stored copy.
            db.insertWithOnConflict("tour", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            return true;
        } catch (Exception e) {
            lastError = "saveTour " + tour.TourNr + ": " + e;
            return false;
        }
    }

    public boolean deleteTour(String tourNr) {
        // True only when at least one row was removed; the tour's actions in tour_action are left
        // untouched.
        return db.delete("tour", "tour_nr = ?", new String[]{tourNr}) > 0;
    }

    /** stores the action; its row id becomes its android_action_no; -1 on failure */
    public long addAction(DBAction action) {
        ContentValues cv = new ContentValues();
        cv.put("tour_nr", action.TourNr);
        cv.put("serial_no", action.SerialNo);
        // Enum ordinals are stored, and queryActions maps them back through values(), so
        // reordering PositionStatus or InterruptionType constants changes the meaning of rows
        // already stored.
        cv.put("action_code", action.getActionCode().ordinal());
        cv.put("interruption", action.getInterruption().ordinal());
        cv.put("remarks", action.Remarks);
        // A missing timestamp is stored as 0 and comes back from queryActions as Date(0), not as
        // null.
        cv.put("time_stamp", action.Timestamp == null ? 0 : action.Timestamp.getTime());
        cv.put("server_action_no", action.server_action_no);
        // New actions start unreported, which makes getUnreportedActions pick them up until
        // setReported runs.
        cv.put("reported", 0);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value is also
        // written into the action itself.
        action.android_action_no = db.insert("tour_action", null, cv);
        return action.android_action_no;
    }

    public void setReported(DBAction action) {
        ContentValues cv = new ContentValues();
        cv.put("reported", 1);
        cv.put("server_action_no", action.server_action_no);
        // Finds the row through android_action_no, so the action must have come from addAction or
        // queryActions; it also stores whatever server_action_no the action currently holds.
        db.update("tour_action", cv, "_id = ?", new String[]{String.valueOf(action.android_action_no)});
    }

    /** the next action gets this number */
    public boolean setActionsID(long nextId) {
        ContentValues cv = new ContentValues();
        // sqlite_sequence stores the last id used, so nextId 100 writes 99 and the next addAction
        // gets 100; if rows with a higher id already exist, SQLite still picks above the largest
        // id.
        cv.put("seq", nextId - 1);
        // The sequence row only exists after a first autoincrement insert, so it is created here
        // when the update touches nothing; the method reports true in every case.
        if (db.update("sqlite_sequence", cv, "name = ?", new String[]{"tour_action"}) == 0) {
            cv.put("name", "tour_action");
            db.insert("sqlite_sequence", null, cv);
        }
        return true;
    }

    public int deleteAllTourActions(String tourNr) {
        try {
            // Returns the number of actions removed for the tour, or -1 with lastError set when
            // the delete throws.
            return db.delete("tour_action", "tour_nr = ?", new String[]{tourNr});
        } catch (Exception e) {
            lastError = "deleteAllTourActions " + tourNr + ": " + e;
            return -1;
        }
    }

    public List<DBAction> getUnreportedActions() {
        // Oldest first, so unreported actions come out in the order they were recorded.
        return queryActions("reported = 0", new String[0], "_id ASC");
    }

    /** the tour's last action, of that position (serialNo), or of any with -1 */
    public DBAction getLastActionOfTour(String tourNr, int serialNo) {
        // LIMIT 1 rides in the order clause with _id DESC, so at most the newest matching action
        // is returned; a serialNo of -1 accepts any position.
        List<DBAction> actions = serialNo < 0 ? queryActions("tour_nr = ?", new String[]{tourNr}, "_id DESC LIMIT 1")
                : queryActions("tour_nr = ? AND serial_no = ?", new String[]{tourNr, String.valueOf(serialNo)}, "_id DESC LIMIT 1");
        // No matching action gives null rather than an empty value.
        return actions.isEmpty() ? null : actions.get(0);
    }

    public DBAction getLatestTourAction(String tourNr) {
        // Delegates with -1, so any position of the tour qualifies.
        return getLastActionOfTour(tourNr, -1);
    }

    /** the stored tour that was started last and is still on the device */
    public DBTour getActiveTour() {
        // Walks TOUR_STARTED actions newest first and returns the first one whose tour blob still
        // exists, so a started tour that was deleted is skipped.
        for (DBAction started : queryActions("action_code = ?", new String[]{String.valueOf(PositionStatus.TOUR_STARTED.ordinal())}, "_id DESC")) {
            DBTour tour = getTour(started.TourNr);
            if (tour != null)
                return tour;
        }
        return null;
    }

    /** the active tour's position of its last action, else its first */
    public DBTourposition getActivePosition() {
        DBTour tour = getActiveTour();
        // Null when there is no active tour or it has no positions.
        if (tour == null || tour.Positions == null || tour.Positions.isEmpty())
            return null;
        DBAction last = getLatestTourAction(tour.TourNr);
        // Example: positions 1, 2, 3 and a last action with serial 3 return position 3; with no
        // action, or a serial not in the tour, the first position is returned.
        for (DBTourposition position : tour.Positions)
            if (last != null && position.SerialNr == last.SerialNo)
                return position;
        return tour.Positions.get(0);
    }

    private List<DBAction> queryActions(String where, String[] args, String order) {
        List<DBAction> actions = new ArrayList<DBAction>();
        Cursor c = db.query("tour_action", new String[]{"_id", "tour_nr", "serial_no", "action_code", "interruption",
                "remarks", "time_stamp", "server_action_no"}, where, args, null, null, order);
        // A fresh cursor starts before the first row, so moveToNext() alone visits every row and
        // an empty result gives an empty list.
        while (c.moveToNext()) {
            DBAction action = new DBAction();
            action.android_action_no = c.getLong(0);
            action.TourNr = c.getString(1);
            action.SerialNo = c.getLong(2);
            // A stored ordinal outside the current enum range throws
            // ArrayIndexOutOfBoundsException here.
            action.setActionCode(PositionStatus.values()[c.getInt(3)]);
            action.setInterruption(InterruptionType.values()[c.getInt(4)]);
            action.Remarks = c.getString(5);
            // A stored 0 becomes Date(0), which matches how addAction writes a missing timestamp.
            action.Timestamp = new Date(c.getLong(6));
            action.server_action_no = c.getLong(7);
            actions.add(action);
        }
        c.close();
        return actions;
    }

    public void close() {

        // The db field keeps the closed handle, so any method called after close() still uses it.
        if(db != null){
            db.close();
        }
        // Clears the shared static flag even if another instance still holds an open database.
        active = false;

        if(LOGGING)
            Log.d(TAG, TAG + " onDestroy finished DB.closed: " + this.toString());
    }







}
