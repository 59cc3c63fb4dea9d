/*
 * Runs an Android service that owns one DataHelper over the app database and gives plugins a
 * binder through which they reach it. onCreate stores a new DataHelper in the static dhelp, sets
 * the static active flag and sends a broadcast. onDestroy closes the helper and clears the flag.
 * Both fields are static, so other code in the process can read them directly. Every bind gets the
 * same DbBinder, whose methods pass their arguments to dhelp and return its results unchanged.
 * There are two exceptions: onTransact turns any exception into a RemoteException, and the
 * three-argument insertToSend fills in the device id and the gate address before queueing.
 */
package com.dalvolio.oner.lifa.db;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvolio.oner.lifa.delivery.shared.DBAction;
import com.dalvolio.oner.lifa.delivery.shared.DBTour;
import com.dalvolio.oner.lifa.delivery.shared.DBTourposition;
import com.dalvolio.oner.lifa.plugin.DB;
import com.dalvolio.oner.lifa.plugin.HelperFunctions;
import com.dalvolio.oner.lifa.plugin.SendObject;
import com.dalvolio.oner.lifa.plugin.SharedSettingsObject;

import java.util.List;
import java.util.Map;

/**
 *         Sharing Object
 *         <p/>
 *         -DB to share data between different plugins
 *         
 *         -wrapper class interface2plugins
 *         -methods of the stub are called by plugins and forward to dhelp (communication between LiFa and DB)
 *         
 */
@SuppressLint("NewApi")
public class DBShare extends Service {

    private static final String TAG = "DBShare";
    /**
     * Set true in onCreate only after dhelp exists, and false in onDestroy after dhelp is closed.
     * A true value therefore means dhelp has been assigned. Being static, it is shared by the
     * whole process.
     */
    public static boolean active;
    /**
     * Static handle used by every DbBinder method. It is null until onCreate runs. After onDestroy
     * it still refers to the closed helper, because nothing sets it back to null.
     */
    public static DataHelper dhelp;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before active is set and before the broadcast, so anything reacting to either
        // finds dhelp ready.
        dhelp = new DataHelper(this);
        active = true;
        fireActive();
        
        Log.d(TAG, "DBShare onCreate finished: " + DBShare.this.toString());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the single binder held by this instance for every Intent; the Intent is not
        // looked at.
        return binder;
    }

    /**
     * Undoes onCreate in reverse order: the helper is closed first, then active goes false. No
     * broadcast is sent on the way down.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        dhelp.close();
        active = false;
       
        Log.d(TAG, "DBShare onDestroy finished: " + DBShare.this.toString());

    }

    /**
     * Sends a plain broadcast with action com.dalvolio.oner.lifa.ACTIVE and no extras; receivers
     * only learn that the service came up.
     */
    private void fireActive() {
        Intent k = new Intent();
        k.setAction("com.dalvolio.oner.lifa.ACTIVE");
        sendBroadcast(k);
        Log.d(TAG, "DBShare activ fired");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks Android to recreate the service after its process is killed and to
        // call this again with a null Intent. The Intent is not used here, so that case needs no
        // handling.
        return START_STICKY;
    }

    /**
     * Every method of DB forwards one to one to dhelp, and the ones after them forward under
     * other names or queue for the gate; the stub adds no locking, so calls from several
     * plugins reach DataHelper on binder threads concurrently.
     */
    private final DbBinder binder = new DbBinder();

    /** The binder of the shared DB; in-process callers cast to it. */
    public class DbBinder extends DB.Stub {

        
        /**
         * NMEA, plugin registry and error log calls. Each forwards the same arguments and returns
         * dhelp's result as is, so any exception DataHelper throws during a remote call ends up in
         * onTransact below.
         */
        public void insertNmea(String[] mapValues) throws RemoteException {
            dhelp.insertNmea(mapValues);
        }

        
        public String[] selectNmea() throws RemoteException {
            return (dhelp.selectNmea());
        }

        
        /**
         * The version arrives here as a String, while updatePlugVers takes an int and
         * selectPackageVersion returns a String; this class passes each through without
         * conversion.
         */
        public void insertPlugName(String packageName, String what, String version) throws RemoteException {
            dhelp.insertPlugName(packageName, what, version);
        }


        public void updatePlugVers(String packageName, int version) throws RemoteException {
            dhelp.updatePlugVers(packageName, version);
        }

        
        public String selectPackageVersion(String packageName) throws RemoteException {
            return (dhelp.selectPackageVersion(packageName));
        }

        
        public List<String> selectAllPackageNames() throws RemoteException {
            return (dhelp.selectAllPackageNames());
        }

        
        public void insertError(String error, long timeStamp) throws RemoteException {
            dhelp.insertError(error, timeStamp);
        }

        
        public List<String> selectError() throws RemoteException {
            return (dhelp.selectError());
        }

        
        /**
         * Queues one outgoing entry. prio, flagNoAnswer and trysToAlert are plain ints passed
         * straight on, so a yes/no flag must be encoded by the caller, as the three-argument
         * insertToSend below does for noAnswer (true becomes 1, false becomes 0).
         */
        public void insertToSend(String value, int senderId, int prio, int flagNoAnswer, int trysToAlert,
                String destination) throws RemoteException {
            dhelp.insertToSend(value, senderId, prio, flagNoAnswer, trysToAlert, destination);
            
        }

        
        public List<String> selectToSend(int senderId) throws RemoteException {
            return (dhelp.selectToSend(senderId));
        }

        
        public void updateToSend(int id, int sendFlag) throws RemoteException {
            dhelp.updateToSend(id, sendFlag);
        }

        
        /**
         * The FTP file calls map onto DataHelper's file-path methods, and the int or list each
         * returns is handed back unchanged.
         */
        public List<String> selectFtpFile() throws RemoteException {
            return (dhelp.selectFilePath());
        }

        
        public int selectFileRead(String value) throws RemoteException {
            return (dhelp.selectFileRead(value));
        }
        
        
        public void updateFtpFile(String value, int read) throws RemoteException {
            dhelp.updateFilePath(value, read);
        }

        
        public int deleteFtpFile(String value) throws RemoteException {
            return (dhelp.deleteFromFilePath(value));
        }

        
        public void insertFtpFile(String value, int read) throws RemoteException {
            dhelp.insertFilePhath(value, read);
        }

        
        /**
         * Remote calls are dispatched to the methods of this class through here. Any exception
         * from super.onTransact, a RemoteException included, is logged with its full stack trace
         * and replaced by a new RemoteException that keeps only the message. Direct calls on a
         * cast DbBinder do not pass through this method, so their exceptions reach the caller
         * unchanged.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            try {
                return super.onTransact(code, data, reply, flags);
            } catch (Exception e) {
                Log.e("DB STUB", "DB STRUB Unexpected exception", e);
                throw new RemoteException(e.getMessage());
            }

        }

        
        /**
         * Message calls. An incoming message carries its time as a long and its read marker as a
         * String. An outgoing one carries both a time String and a millisecond long. All values go
         * to dhelp unchanged.
         */
        public void insertMsgIn(String msg, String sender, String pos, long zeit, String read, int senderID) {
            dhelp.insertMsgIn(msg, sender, pos, zeit, read, senderID);
  
        }

        
        public int selectPackageID(String packageName) {
            return (dhelp.selectPackageID(packageName));
        }

        
        public void insertMsgOut(String msg, int senderID, String pos, String time, long ms) {
                dhelp.insertMsgOut(msg, senderID, pos, time, ms);
            
        }

        
        public int selectNewesMsgId() {
            return (dhelp.selectNewesMsgId());
        }

        
        public List<String> selectAllPredefined() {
            return (dhelp.selectAllPredefined());
        }

        
        /**
         * The boolean delet and the text prDef are passed on as they are; the int result is
         * dhelp's.
         */
        public int restPrDef(boolean delet, String prDef) {
            return (dhelp.restPrDef(delet, prDef));
        }

        
        public int selectAnzahl(int id, int read) {
            return (dhelp.selectAnzahl(id, read));
        }

        
        public List<String> selectAll(String user, int senderID) {
    
            return (dhelp.selectAll(user, senderID));
 
        }

        
        public List<String> selectAllOut(String user, int senderID) {
            return (dhelp.selectAllOut(user, senderID));
        }

        
        public String selectMsg(int id, String position) {
            return (dhelp.selectMsg(id, position));
        }

        
        public int delete(String id) {
            return (dhelp.delete(id));
        }

        
        public void deleteMsgID(int id, String position) {
            dhelp.deleteMsgID(id, position);
        }

        
        public String selectMsgOut(int id, String position) {
            return (dhelp.selectMsgOut(id, position));
        }

        
        public void updateMsg(int id, String position) {
            dhelp.updateMsg(id, position);   
        }

        
        /**
         * Forwards to updateMsgTimed, takes no arguments and returns nothing, so callers learn
         * nothing about how many messages it touched.
         */
        public void updateTimed() {
            dhelp.updateMsgTimed();
            
        }
        
        /**
         * Send-queue calls. Entries come back as a SendObject, a list of them, or a raw Map.
         * Flags, resets and deletes are addressed by id, by destination address or by a text part,
         * and the delete calls return dhelp's int.
         */
        public List<String> selectConnectionsWaitingSend() throws RemoteException {

            return (dhelp.selectConnectionsWaitingSend());
        }

        public SendObject getToSendByAddress(String destination) throws RemoteException {

            return dhelp.getToSendByAddress(destination);
        }

        public SendObject getToSendById(int id) throws RemoteException {

            return dhelp.getToSendById(id);
        }

        /**
         * searchByAddress is passed through with the id; this method does not decide how the id is
         * interpreted.
         */
        public void setToSendFlag(int id, String communicationPlugin, boolean searchByAddress) throws RemoteException {

            dhelp.setToSendFlag(id, communicationPlugin, searchByAddress);
        }

        public void resetToSendFlagsForAddress(String destination) throws RemoteException {

            dhelp.resetToSendFlagsForAddress(destination);
        }

        public int deleteFromSendByDestination(String destination) throws RemoteException {

            return dhelp.deleteFromSendByDestination(destination);
        }

        public int deleteFromSendById(int id) throws RemoteException {

            return dhelp.deleteFromSendById(id);
        }

		public Map getComSettings(String destination)
				throws RemoteException {
			return dhelp.getComSettings(destination);
		}

		/**
		 * The parameters match, in order, the com_settings columns created in OpenHelper
		 * (plugin_id, address, timeout, retries, ping_msg, ping_msg_wait). The long result is
		 * dhelp's.
		 */
		public long insertComSettingsIfNotExists(int plugin_id, String address,	int timeout, int retries, String ping_msg, int ping_msg_wait) throws RemoteException {
			
			return dhelp.insertComSettingsIfNotExists( plugin_id,  address,	 timeout,  retries,  ping_msg,  ping_msg_wait);
		}

        public String selectPackageName(int id) throws RemoteException {

            return dhelp.selectPackageName(id);
        }

        public boolean getToSendConnectionAlert() throws RemoteException {

            return dhelp.getToSendConnectionAlert();
        }

		public Map getToSendByContains(String part, String plugin)
				throws RemoteException {
            return dhelp.getToSendByContains(part, plugin);
			
		}

        public List<SendObject> getAllToSend() throws RemoteException {

            return dhelp.getAllToSend();
        }

        public int deleteFromSendByContains(String part) throws RemoteException {
            
            return dhelp.deleteFromSendByContains(part);
        }
        
        public SharedSettingsObject getSharedSetting(String id) throws RemoteException {
            
            return dhelp.getSharedSetting(id);
        }

		/**
		 * Takes the value as text plus a data_type code, matching the value and data_type columns
		 * of shared_settings in OpenHelper. The typed setters below take the value in its own type
		 * instead.
		 */
		@Override
		public void setSetting(String id, String value, int data_type) {
            dhelp.setSetting( id,  value,  data_type);
			
		}

        @Override
        public void setIntSetting(String id, int value) {
            dhelp.setIntSetting( id,  value);
        }

        @Override
        public void setLongSetting(String id, long value) {
            dhelp.setLongSetting( id,  value);
        }

        @Override
        public void setStringSetting(String id, String value) {
            dhelp.setStringSetting( id,  value);
        }

        @Override
        public void setFloatSetting(String id, float value) {
            dhelp.setFloatSetting( id,  value);
        }

        @Override
        public void setBoolSetting(String id, boolean value) {
            dhelp.setBoolSetting( id,  value);
        }

        /**
         * Each typed getter hands the caller's default on to dhelp together with the id; what
         * comes back is dhelp's answer.
         */
        @Override
        public int getIntSetting(String id, int defaultValue) {
            return dhelp.getIntSetting( id,  defaultValue);
        }

        @Override
        public float getFloatSetting(String id, float defaultValue) {
            return dhelp.getFloatSetting( id,  defaultValue);
        }

        @Override
        public long getLongSetting(String id, long defaultValue) {
            return dhelp.getLongSetting( id,  defaultValue);
        }

        @Override
        public boolean getBoolSetting(String id, boolean defaultValue) {
            return dhelp.getBoolSetting( id,  defaultValue);
        }

        @Override
        public String getStringSetting(String id, String defaultValue) {
            return dhelp.getStringSetting( id,  defaultValue);
        }

        /**
         * The arguments match, in order, the shared_settings_info columns _id, id_old, modifier,
         * origin_plugin and value_standard. FillSettingsInfo calls this through the DB interface
         * to fill them.
         */
        @Override
        public void setSettingInfo( String id, String idOld, int modifier, int originPlugin, String valueStandard ) {
            dhelp.setSettingInfo( id, idOld, modifier, originPlugin, valueStandard );
            
        }

        @Override
        public long getSettingLastChange(String id) {
            return dhelp.getSettingLastChange( id );
        }

        @Override
        public Map getSettingInfo_NewByOldName() {
            return dhelp.getSettingInfo_NewByOldName();
        }

        @Override
        public List<SharedSettingsObject> getAllVisibleSettings() {
            return dhelp.getAllVisibleSettings();
        }
        
        // The settings under the names that the services and screens use.
        public String getString(String id, String defaultValue) { return dhelp.getStringSetting(id, defaultValue); }
        public int getInt(String id, int defaultValue) { return dhelp.getIntSetting(id, defaultValue); }
        public long getLong(String id, long defaultValue) { return dhelp.getLongSetting(id, defaultValue); }
        public boolean getBoolean(String id, boolean defaultValue) { return dhelp.getBoolSetting(id, defaultValue); }
        public void putString(String id, String value) { dhelp.setStringSetting(id, value); }
        public void putInt(String id, int value) { dhelp.setIntSetting(id, value); }
        public void putLong(String id, long value) { dhelp.setLongSetting(id, value); }
        public void putFloat(String id, float value) { dhelp.setFloatSetting(id, value); }
        public void putBoolean(String id, boolean value) { dhelp.setBoolSetting(id, value); }
        /**
         * These repeat the aliases above. For example, putBooleanValue, putBoolean and
         * setBooleanSetting all call setBoolSetting, so a value written through any of them is
         * read back by getBoolean or getBoolSetting under the same id.
         */
        public String getStringValue(String id, String defaultValue) { return dhelp.getStringSetting(id, defaultValue); }
        public void putStringValue(String id, String value) { dhelp.setStringSetting(id, value); }
        public void putBooleanValue(String id, boolean value) { dhelp.setBoolSetting(id, value); }
        public void putIntValue(String id, int value) { dhelp.setIntSetting(id, value); }
        public void putFloatValue(String id, float value) { dhelp.setFloatSetting(id, value); }
        public void setBooleanSetting(String id, boolean value) { dhelp.setBoolSetting(id, value); }

        /**
         * Queues a framed gate message for the gate (w4n_server_url); _#gateid#_ in it becomes
         * the device id, and the frame is built anew so that its checksum covers the id.
         */
        public void insertToSend(String msg, int prio, boolean noAnswer) {
            // Only a message containing the placeholder is reframed. msg.substring(1,
            // msg.lastIndexOf('*')) drops the first character and everything from the last '*' on.
            // A message without a '*' after its first character therefore throws
            // StringIndexOutOfBoundsException. A null msg already throws at contains.
            if (msg.contains("_#gateid#_")) {
                // getDeviceId may return null when no id is available; String.replace with a null
                // replacement then throws NullPointerException.
                String deviceId = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
                msg = HelperFunctions.finishGateCmd(msg.substring(1, msg.lastIndexOf('*')).replace("_#gateid#_", deviceId));
            }
            try {
                // senderId and trysToAlert are fixed at 0, and noAnswer becomes flagNoAnswer 1 or
                // 0. The destination is read from the w4n_server_url setting on every call, with
                // the literal passed as the default.
                dhelp.insertToSend(msg, 0, prio, noAnswer ? 1 : 0, 0, dhelp.getStringSetting("w4n_server_url", "gateway.example:30175"));
            } catch (RemoteException e) {
                // dhelp.insertToSend declares RemoteException, but this method declares no checked
                // exception, so the failure is rethrown unchecked with only its message kept.
                throw new IllegalArgumentException(e.getMessage());
            }
        }
        // The delivery tours and their actions
        public DBTour getTour(String tourNr) { return dhelp.getTour(tourNr); }
        public boolean saveTour(DBTour tour) { return dhelp.saveTour(tour); }
        public boolean deleteTour(String tourNr) { return dhelp.deleteTour(tourNr); }
        public DBAction getLastActionOfTour(String tourNr, int serialNo) { return dhelp.getLastActionOfTour(tourNr, serialNo); }
        public DBAction getLatestTourAction(String tourNr) { return dhelp.getLatestTourAction(tourNr); }
        public List<DBAction> getUnreportedActions() { return dhelp.getUnreportedActions(); }
        public long addAction(DBAction action) { return dhelp.addAction(action); }
        public void setReported(DBAction action) { dhelp.setReported(action); }
        public boolean setActionsID(long nextId) { return dhelp.setActionsID(nextId); }
        public int deleteAllTourActions(String tourNr) { return dhelp.deleteAllTourActions(tourNr); }
        public String getLastError() { return dhelp.getLastError(); }
        public DBTourposition getActivePosition() { return dhelp.getActivePosition(); }
    }
}
