/*
 * Creates and opens the SQLite file lifa.db at schema version 10 through SQLiteOpenHelper.
 * onCreate creates every table with IF NOT EXISTS and seeds the predefined message texts only when
 * predef did not exist before. onUpgrade drops only shared_settings_info and reruns onCreate.
 * Other tables and their rows therefore survive an upgrade, and only tables missing from the older
 * file are added. The TABLE_ constants name most tables for use by other classes.
 */
package com.dalvolio.oner.lifa.db;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Legt die Tabellen der Datenbank lifa.db an und füllt die vordefinierten
 * Nachrichten.
 */
public class OpenHelper extends SQLiteOpenHelper {
	
    private static final String DATABASE_NAME = "lifa.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for an existing file at its next open.
     * onUpgrade only rebuilds shared_settings_info, so a column added to another table's CREATE
     * statement never reaches a file that already has that table, because IF NOT EXISTS skips it.
     */
    private static final int DATABASE_VERSION = 10;

    /**
     * tour and tour_action are created in onCreate but have no constant here.
     */
    public static final String TABLE_PLUGIN = "plugin";
    public static final String TABLE_IN = "msg_in";
    public static final String TABLE_OUT = "msg_out";
    public static final String TABLE_PRE = "predef";
    public static final String TABLE_TOSEND = "to_send";
    public static final String TABLE_NMEA = "last_nema";
    public static final String TABLE_ERROR = "error";
    public static final String TABLE_FILE = "file_path";
    public static final String TABLE_COM_SETTINGS = "com_settings";
    public static final String TABLE_SHARED_SETTINGS = "shared_settings";
    public static final String TABLE_SHARED_SETTINGS_INFO = "shared_settings_info";


    OpenHelper(Context c) {
        // null selects SQLite's default cursor factory; the file is created or opened on the first
        // getReadableDatabase or getWritableDatabase call, not here.
        super(c, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // Every statement uses IF NOT EXISTS, so onCreate can rerun from onUpgrade on a file that
        // already holds most tables without error or data loss.
        sqLiteDatabase.execSQL("CREATE TABLE  IF NOT EXISTS plugin (_id INTEGER PRIMARY KEY, package TEXT, what TEXT, version Text)");
        sqLiteDatabase.execSQL("CREATE TABLE  IF NOT EXISTS msg_in (_id INTEGER PRIMARY KEY, sender_id INTEGER,  msg TEXT, pos TEXT, timeInMilli LONG, read TEXT)");
        sqLiteDatabase.execSQL("CREATE TABLE  IF NOT EXISTS msg_out (_id INTEGER PRIMARY KEY, sender_id INTEGER, msg TEXT, pos TEXT, timeInMilli LONG)");
        // Checked before the predef CREATE below. After that statement the table always exists, so
        // the check would always be true.
        boolean predefExisted = DatabaseUtils.longForQuery(sqLiteDatabase,
                "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?", new String[] { TABLE_PRE }) > 0;
        sqLiteDatabase.execSQL("CREATE TABLE  IF NOT EXISTS predef (_id INTEGER PRIMARY KEY, value TEXT)");
        sqLiteDatabase
                .execSQL("CREATE TABLE  IF NOT EXISTS to_send (_id INTEGER PRIMARY KEY, value TEXT, sender_id INTEGER, destination TEXT, created DATETIME, prio INTEGER, send_flag INTEGER, flag_no_answer INTEGER, trys_to_alert INTEGER)");
        sqLiteDatabase
                .execSQL("CREATE TABLE  IF NOT EXISTS last_nema (_id INTEGER PRIMARY KEY, lat TEXT, lat_hemi TEXT, lon TEXT, lon_hemi TEXT, alt TEXT, speed TEXT, heading TEXT, date TEXT, time TEXT, valid TEXT)");
        sqLiteDatabase.execSQL("CREATE TABLE  IF NOT EXISTS error (_id INTEGER PRIMARY KEY, error TEXT, timeStamp LONG)");
        sqLiteDatabase.execSQL("CREATE TABLE  IF NOT EXISTS file_path (_id INTEGER PRIMARY KEY, path TEXT, read BOOLEAN)");
       
        sqLiteDatabase
        .execSQL("CREATE TABLE  IF NOT EXISTS com_settings (_id INTEGER PRIMARY KEY, plugin_id INTEGER, address TEXT, timeout INTEGER, retries INTEGER, ping_msg TEXT, ping_msg_wait INTEGER)");
        
        // _id is the setting's name as text, so each id is unique, and value is NOT NULL, so no
        // setting can be stored without a value.
        sqLiteDatabase
            .execSQL("CREATE TABLE  IF NOT EXISTS shared_settings(_id TEXT PRIMARY KEY, value TEXT NOT NULL, data_type INTEGER, last_change INTEGER)");
        
        sqLiteDatabase           
            .execSQL( "CREATE TABLE  IF NOT EXISTS shared_settings_info(_id TEXT PRIMARY KEY, id_old TEXT, modifier INTEGER NOT NULL, origin_plugin INTEGER, value_standard TEXT)");
        // Delivery tours, each stored whole as its parcel, and the actions on them
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS tour (tour_nr TEXT PRIMARY KEY, data BLOB)");
        // AUTOINCREMENT keeps ids growing, so the id of a deleted action is never handed out
        // again.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS tour_action (_id INTEGER PRIMARY KEY AUTOINCREMENT, tour_nr TEXT, serial_no INTEGER, action_code INTEGER, interruption INTEGER, remarks TEXT, time_stamp INTEGER, server_action_no INTEGER, reported INTEGER)");
        // predef has no unique constraint, so the messages are only inserted when the predef
        // table was newly created here.
        if (!predefExisted) {
            initializePredefinedMessages(sqLiteDatabase);
        }
                
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        Log.e("onUpgrade","onUpgrade db oldV: "+oldV + " newV: "+newV);
        Log.e("onUpgrade","onUpgrade db oldV: "+oldV + " newV: "+newV);
        Log.e("onUpgrade","onUpgrade db oldV: "+oldV + " newV: "+newV);
        Log.e("onUpgrade","onUpgrade db oldV: "+oldV + " newV: "+newV);
        Log.e("onUpgrade","onUpgrade db oldV: "+oldV + " newV: "+newV);
        Log.e("onUpgrade","onUpgrade db oldV: "+oldV + " newV: "+newV);
        Log.e("onUpgrade","onUpgrade db oldV: "+oldV + " newV: "+newV);
        Log.e("onUpgrade","onUpgrade db oldV: "+oldV + " newV: "+newV);
        Log.e("onUpgrade","onUpgrade db oldV: "+oldV + " newV: "+newV);
        Log.e("onUpgrade","onUpgrade db oldV: "+oldV + " newV: "+newV);
        Log.e("onUpgrade","onUpgrade db oldV: "+oldV + " newV: "+newV);
        Log.e("onUpgrade","onUpgrade db oldV: "+oldV + " newV: "+newV);
        Log.e("onUpgrade","onUpgrade db oldV: "+oldV + " newV: "+newV);
        Log.e("onUpgrade","onUpgrade db oldV: "+oldV + " newV: "+newV);
        Log.e("onUpgrade","onUpgrade db oldV: "+oldV + " newV: "+newV);
        Log.e("onUpgrade","onUpgrade db oldV: "+oldV + " newV: "+newV);
        Log.e("onUpgrade","onUpgrade db oldV: "+oldV + " newV: "+newV);
        Log.e("onUpgrade","onUpgrade db oldV: "+oldV + " newV: "+newV);
        Log.e("onUpgrade","onUpgrade db oldV: "+oldV + " newV: "+newV);
        Log.e("onUpgrade","onUpgrade db oldV: "+oldV + " newV: "+newV);
        
        // The table's rows are gone afterwards, while w4n_settings_info_version in shared_settings
        // is kept. FillSettingsInfo writes them again only when it is called with a version
        // different from the stored one.
        db.execSQL( "DROP TABLE IF EXISTS " + TABLE_SHARED_SETTINGS_INFO);
        // Recreates the dropped table and any table missing from the older file. predef is found
        // to exist here, so its messages are not inserted again.
        onCreate(db); 
    
    }
    
    /**
     * Inserts 13 fixed message texts. Each call adds all 13 rows, so it is called from onCreate
     * only when predef was just created.
     */
    private void initializePredefinedMessages( SQLiteDatabase sqLiteDatabase ) {
        sqLiteDatabase.execSQL("INSERT INTO predef(value) VALUES ('LKW leer')");
        sqLiteDatabase.execSQL("INSERT INTO predef(value) VALUES ('muss warten')");
        sqLiteDatabase.execSQL("INSERT INTO predef(value) VALUES ('bitte um Rückruf')");
        sqLiteDatabase.execSQL("INSERT INTO predef(value) VALUES ('Bitte Auftrag nochmal schicken')");
        sqLiteDatabase.execSQL("INSERT INTO predef(value) VALUES ('Auftrag erhalten')");
        sqLiteDatabase.execSQL("INSERT INTO predef(value) VALUES ('Tankinfo')");
        sqLiteDatabase.execSQL("INSERT INTO predef(value) VALUES ('Beim Kunden angekommen')");
        sqLiteDatabase.execSQL("INSERT INTO predef(value) VALUES ('Beladung Beginn')");
        sqLiteDatabase.execSQL("INSERT INTO predef(value) VALUES ('Beladung Ende')");
        sqLiteDatabase.execSQL("INSERT INTO predef(value) VALUES ('Entladung Beginn')");
        sqLiteDatabase.execSQL("INSERT INTO predef(value) VALUES ('Entladung Ende')");
        sqLiteDatabase.execSQL("INSERT INTO predef(value) VALUES ('Komme zurück')");
        sqLiteDatabase.execSQL("INSERT INTO predef(value) VALUES ('Panne')");
    }
}
