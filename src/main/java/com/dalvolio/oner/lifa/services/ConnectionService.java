/*
 * Android service that keeps one TCP socket per "host:port" address, writes queued outgoing
 * messages from a database service to those sockets, and hands each received frame to a message
 * handler and to a broadcast. Real work starts only after the database service binds: its connect
 * callback calls StartWorking, which reads the gate address from settings and schedules a
 * 30-second checker. That checker reconnects dead sockets, starts send tasks for addresses with
 * waiting messages and otherwise schedules pings. Per-address state lives in shared concurrent
 * maps (connections, currentSending, currentPings, listeners) that timer threads, listener
 * threads, reconnect threads and binder calls all touch. Clients drive it through the COMMU
 * binder, while shutdownAll tears everything down and doRestart rebuilds it after connectivity
 * changes, a restart broadcast or long gate silence.
 */
package com.dalvolio.oner.lifa.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvolio.oner.lifa.helper.DoSos;
import com.dalvolio.oner.lifa.plugin.COMMU;
import com.dalvolio.oner.lifa.plugin.DB;
import com.dalvolio.oner.lifa.plugin.HelperFunctions;
import com.dalvolio.oner.lifa.plugin.SendObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Runs both as a sticky started service and as a bound service; both paths reach StartWorking only
 * once the database binder is available.
 */
public class ConnectionService extends Service {
	/**
	 * Broadcast action that makes the CommuNew receiver call doRestart, which is shutdownAll
	 * followed by StartWorking.
	 */
	public static final String RESTART = "com.dalvolio.oner.lifa.RESTARTCOMMU";
	static final String TAG = "TCP_ConnectionService ";
	private ConnectionBroadcastReceiver ConnChange;
	private BroadcastReceiver CommuNew;
	private BroadcastReceiver DialogClosedReceiver;
	private BroadcastReceiver TerminateReceiver;
	public static boolean conManConnected;
	/**
	 * Type name of the active network, refreshed by each successful checkInternetConnectionTo
	 * call.
	 */
	public static String conManName = "";
	/**
	 * Last known connectivity, written by StartWorking, sendTo and the connectivity receiver; that
	 * receiver restarts only on a change from false to true.
	 */
	public static boolean NET_CONNECTION = false;
	private IntentFilter restart;
	/**
	 * True from StartWorking until shutdownAll or onDestroy; listener threads stop their idle
	 * polling when it turns false.
	 */
	public static boolean active;
    private ConcurrentHashMap<String, ConnectionObject> connections;        //erzeugt per reconnectSingle
    private ConcurrentHashMap<String, Calendar> lastSend;
    private ConcurrentHashMap<String, Thread> listeners;                    //von receive gestartet
    private ConcurrentHashMap<String, SendObject> currentSending;           //wird in startSendTask gefüllt
    private ConcurrentHashMap<String, SendObject> currentPings;             //wird in reStartPingTask gefüllt, Key: Adresse
    private String gateConnection=null;                               //Gate-Adresse aus w4n_server_url
	private Looper thisMainlooper=null;
	private boolean isDebugOn=false;                                  //enabled / disabled debugging messages
	public static final int GATE_TIMEOUT_STD=10000;
	/**
	 * Reset in onStartCommand; onDestroy only uses it to decide whether to log an error.
	 */
	private boolean isShutdownUpdate=false;							  //true wenn ein FINISH Broadcast das Beenden ausgelöst hat
	/**
	 * Latest startId from onStartCommand, passed to stopSelf(int) by the terminate receiver;
	 * Android stops the service only when that id matches the most recent start.
	 */
	static int serviceID=0;
	/**
	 * Period of the main checker in StartWorking.
	 */
	public static final int CYCLE_CHECK_NEW_MESSAGE=30000;		//millisekunden
	public static final int CYCLE_CONNECT_NORMAL=10000;		//millisekunden
	public static final int CYCLE_CHECK_DB_WHILE_PING=2000;
	/**
	 * Null means no checker is scheduled; StartWorking uses this as its guard and shutdownAll
	 * clears it so the next start builds a new one.
	 */
	private TimerTask mainChecker=null;								//der Hauptchecker mit 30sek Rhythmus
	private String m_imei = null;
	private GpsGateMessageHandler m_handleGateMsg = null; 
	/**
	 * Reads the device id once and caches it; if the telephony manager returns null, the lookup is
	 * repeated on the next call.
	 */
	public String getImei(){
		if (m_imei==null){
			TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);;
			m_imei = mgr.getDeviceId();
		}
		return m_imei;
	}
    /**
     * Creates the GpsGateMessageHandler lazily, on first use from a listener thread, passing the
     * database binder and a callback that forwards signalAnswered and signalNewMessage into this
     * service's own binder, so handler-side events reach the same send logic as external clients.
     */
    private GpsGateMessageHandler getMsgHandler(){
    	if (m_handleGateMsg == null) {
    	   	ConnectionServiceSignalListener css = new ConnectionServiceSignalListener()
			{
				@Override
				public void signalAnswered(String address) throws RemoteException
				{
					ConnectionService.this.binder.signalAnswered(address);
				}
				
				@Override
				public void signalNewMessage(String address) throws RemoteException
				{
					ConnectionService.this.binder.signalNewMessage(address);		
					
				}
			};
    	    
    		Log.w(TAG, TAG + " css: " + css.toString() + " cntxt: " + getApplication().getBaseContext().toString());
    	   	// Construction errors are only logged; the field stays null and the next call tries
    	   	// again.
    	   	try
			{
    	   		m_handleGateMsg = new GpsGateMessageHandler(getApplication().getBaseContext(),dhelp, css);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				Log.e(TAG, TAG + " Exception in getMsgHandler: ");
			}
    	}
    	Log.d(TAG, TAG + "getMsgHandler return: " + m_handleGateMsg.toString());
    	return m_handleGateMsg;

    }
	
	/**
	 * Registers the FINISH receiver once; it is called from the database connect callback, so the
	 * receiver exists only after the first successful bind, and later binds reuse it.
	 */
	private void registerTerminateReceiver(){
		if (TerminateReceiver==null){
			Log.d(TAG, TAG + " FINISH receiver (TerminateReceiver) registriert");
			TerminateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Log.d(TAG, "" +
							"" + TAG + "onReceive (TerminateReceiver) com.dalvolio.oner.lifa.FINISH terminate all Sockets? (update=" + intent.getBooleanExtra("update", false) + ")");
					// With update set, the service shuts down and stops itself regardless of any
					// setting.
					if (intent.getBooleanExtra("update", false)){										//damit wird beim beenden ein Update ausgelöst
						Log.d(TAG, TAG + "(TerminateReceiver) Finish + update >> beenden!");
						// Set before shutdownAll so that onDestroy sees a requested stop and skips
						// its error log.
						isShutdownUpdate=true;
						shutdownAll();
						stopSelf(serviceID);
					}else{																				//Broadcast Terminate ohne Update
						try{
							// Without update, the service stays up while w4n_permanent_services is
							// true, which is also the default when the setting is missing; a
							// database error is swallowed and likewise keeps it running.
							if (!dhelp.getBoolSetting("w4n_permanent_services", true)){
								//beenden ist OK, kein Update, daher beenden wenn w4n_permanent_services auf false gesetzt ist
								//if true, dann sollen sich die Dienste nicht beenden... und untereinander neu starten
								//sie beenden sich nur wenn die App selbst beendet wird. (intent mit update)
								Log.d(TAG, TAG + "(TerminateReceiver) Finish ohne update >> beenden da w4n_permanent_services ausgeschaltet ist!");
								isShutdownUpdate=true;
								shutdownAll();
								stopSelf(serviceID);
							}
						}catch(Throwable ohshit){ 
						}
					}
				}
			};
			IntentFilter filterTerminate = new IntentFilter();
			filterTerminate.addAction("com.dalvolio.oner.lifa.FINISH");
		this.registerReceiver(TerminateReceiver, filterTerminate);
		}
	}
	
	/**
	 * Scans up to 99 running services for the position-control service by exact class name;
	 * mainChecker and the listener use the result to decide whether to broadcast START_ALL.
	 */
	private boolean getIsPositionControllerRunning() {
	       ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	       for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(99)) {
	           if (service.service.getClassName().equals("com.dalvolio.oner.lifa.services.PositionControlService")) {
	               return true;
	           }
	       }
	       return false;
	}
	
	/**
	 * Asks the package manager for the gate package; NameNotFoundException means it is not
	 * installed, and the method returns false.
	 */
	private boolean getIsPIGateInstalled(){
		PackageManager pm = getPackageManager();
		try {
		    pm.getPackageInfo("com.dalvolio.oner.lifa.commu.gate", PackageManager.GET_ACTIVITIES);
		    Log.d(TAG, TAG + " found PIGate installed package");
		    return true;
		} catch (PackageManager.NameNotFoundException e) {
		    Log.d(TAG, TAG + " PIGate is not installed.");
		}
		return false;
	}
	
	/**
	 * Same scan as getIsPositionControllerRunning, looking for the gate app's service class
	 * instead.
	 */
	private boolean getPIGateAppServiceRunning() {
	       ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	       for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(99)) {
	           if (service.service.getClassName().equals("com.dalvolio.oner.lifa.commu.gate.services.PIGateAppS")) {
	           	Log.d(TAG, TAG + " PIGateApps running..");
	               return true;
	           }
	       }
	       Log.d(TAG, TAG + " PIGateApps NOT running..");
	       return false;
	}

	/**
	 * Registers the RESTART receiver once; onCreate and onStartCommand both call this, and the
	 * null check prevents a second registration.
	 */
	private void registerCommuNewReceiver(){  
		if (CommuNew==null){
			CommuNew = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Log.d(TAG, TAG + " commuNew comes");
					doRestart();
				}
			};
			restart = new IntentFilter();
			restart.addAction(RESTART);
	   		registerReceiver(CommuNew, restart);
		}
		
	}
	
	private final IntentFilter connChangeIntentFilter = new IntentFilter();	
	/**
	 * Listens for CONNECTIVITY_ACTION; the action is added to the shared filter only on first
	 * registration, so the filter never collects duplicate entries.
	 */
	private void registerCommChangeReceiver(){ 
		if (ConnChange==null){
			connChangeIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			ConnChange = new ConnectionBroadcastReceiver();
			registerReceiver(ConnChange,connChangeIntentFilter);
		}	
	}
	
	private void setWakeLock(){ 
		//noop
	}
	
   /**
    * Binder returned from onBind; its methods run on binder threads and therefore share the
    * concurrent maps with timer, listener and reconnect threads.
    */
   private final COMMU.Stub binder = new COMMU.Stub(){
	   // Builds a one-shot SendObject with id -1 and sends it directly on the calling binder
	   // thread, bypassing the queue and the send timer; flag_no_answer is forced to 1 whatever
	   // the caller passes, so sendTo does not count a retry for it.
	   @Override
	   public void sendPriorized_noDB(String adress, String toSend, int plugin_id,
			int flag_no_answer, int dbid, Map oPtions)
			throws RemoteException
	   {
			SendObject sendObj = new SendObject();
			sendObj.Address = adress;
			sendObj.id = -1;
			sendObj.prio = 2;
			sendObj.plugin_id = plugin_id;
			sendObj.toSend = toSend;
			sendObj.flag_no_answer = 1;
			
			sendTo(sendObj);
	   }
   	// Loads the queued message by database id and replaces whatever is currently tracked for its
   	// address via startSendTask; a database failure triggers reBindDb and the call returns without
   	// sending.
   	@Override
		public void sendPriorized(int dbid) {
			SendObject dbsend=null;
			try {
				dbsend = dhelp.getToSendById(dbid);
			} catch (Throwable t) {
				Log.e(TAG, TAG + t.getMessage());
				t.printStackTrace();
				reBindDb();
				return;
			}
			try{ 
				// testSendObject also trims the address in place, so startSendTask gets the
				// trimmed key.
				if (testSendObject(dbsend)){
					Log.d(TAG, TAG + " sendPriorized: aborting current sending, change Sending to SOS");
					startSendTask(dbsend.Address, dbsend);
				}else{ Log.e(TAG,TAG +" sendPriorized(dbId) Error: no Message found with id = "+dbid); }
			}
			catch (Throwable t){
				t.printStackTrace();
			}
		}
   	
	   // Like sendPriorized, but takes the next queued message for the address; if the database is
	   // unreachable, the message stays queued and is picked up by the checker after rebinding.
	   @Override
		public void sendEmergency(String adress) {
			SendObject dbsend=null;
			try{ 
				try {
					dbsend = dhelp.getToSendByAddress(adress);
				} catch (Throwable t) {
					t.printStackTrace();
					Log.e(TAG, TAG + t.getMessage());
					reBindDb();
					Log.e(TAG,TAG +" sendEmergency: database disconnect. Message will be send on reconnection");
					return;
				}
				if (testSendObject(dbsend)){
					Log.d(TAG, TAG + " sendPriorized: aborting current sending, change Sending to SOS");
					startSendTask(dbsend.Address, dbsend);
				}else{ Log.e(TAG,TAG +" sendPriorized(dbId) Error: no Message found for address = "+adress); }
			}
			catch (Throwable t){
				t.printStackTrace();
				StackTraceElement[] e = t.getStackTrace();
				String out = "";
				for (StackTraceElement el : e) {  //wandert durch jede Zeile
                    out+=el.toString();
				}
			}
			
		}

   	@Override
		public boolean checkInternetConnection() throws RemoteException
		{
   		// Delegates to checkInternetConnectionTo, which also updates conManName.
   		return checkInternetConnectionTo();
   	}

		@Override
		public void closeSocket(String address) throws RemoteException
		{
			Log.d("TCP_ConnectionService ", "TCP_ConnectionService closeSocket called from external.");
			// Cancels the tracked send, stops the listener and closes the socket for this address
			// only.
			closeSock(address);
		}

		@Override
		public void sendSMS(String number, String text) {
			DoSos.sendSMS(number, text, getBaseContext());
		}

	   @Override
		public int getdBm() throws RemoteException {
			// Always returns 99, the constant from getStrgth.
			return getStrgth();
		}

	   @Override
		public int getStrgth() throws RemoteException {
			return 99;
		}
	   
		// Decides how a new queued message is sent: without a connection object it reconnects, and
		// the reconnect thread then starts sending itself; without a valid tracked send, or with
		// one lacking a task, it starts the next queued message; a tracked send with prio 5, the
		// value reStartPingTask gives pings, is replaced only if a message is queued; any other
		// running send is left alone.
		@Override
		public void signalNewMessage(String address) {
			Log.d(TAG, TAG + " signalNewMessage called address = "+address);
			if  (address!=null && address.length()!=0){
				if (connections==null) connections = new ConcurrentHashMap<String, ConnectionObject>();
				ConnectionObject conDummy=connections.get(address);
				if (conDummy==null) reconnectSingle(address);  //ohne Verbindung zuerst verbinden
				else{
					SendObject currSend= null;
					if (currentSending!=null)
					currSend= currentSending.get(address);
					if (!testSendObject(currSend)){  //null ..
						Log.d(TAG, TAG + " signalNewMessage no sending (null)");
						// getNextSending may return null; startSendTask then only cancels the old
						// entry and returns false.
						SendObject earliestSend = getNextSending(address);
						startSendTask(address,earliestSend);
					}else{
						if (currSend.sendTask==null){
							Log.d(TAG, TAG + " signalNewMessage sendObject without task.");
							startSendTask(address,getNextSending(address));
						}else{	 
							//ein laufender Ping wird durch die neue Nachricht ersetzt
							if (currSend.prio==5){
								Log.d(TAG, TAG + " signalNewMessage sending Ping. Interrupting!");
								if (getNextSending(address)!=null) startSendTask(address,getNextSending(address));
							}else{		
								if (currSend==null){
									Log.d(TAG,TAG +" current N U L L");
								}else{
									Log.d(TAG,TAG + " signalNewMessage sending is active: "+currSend.sendTask.toString() +";"+currSend.toSend +";"+currSend.prio);
								}
							}	
						}
					}
				}//end else conDummy eq null
			} //end else add eq null.
		}
		// Called when a reply is recognised: resetting the retry counter and starting the next
		// queued message replaces the answered message's repeating task, which startSendTask
		// cancels first; if nothing is queued, the old task is still cancelled and sending pauses
		// until mainChecker or signalNewMessage.
		@Override
		public void signalAnswered(String address) {
			if (connections==null){
				Log.e(TAG,TAG +" signalAnswered without connection for address=?!!!=?!");
			}
			else{
				ConnectionObject dummyConnection=connections.get(address);
				if (dummyConnection==null){
					Log.e(TAG,TAG +" signalAnswered without connection for address=?!!!=?!");
				}
				else{
					dummyConnection.resetRetries();
					connections.put(address, dummyConnection);
					SendObject nextSend = getNextSending(address);
					startSendTask(address,nextSend);
				}
			}//end else con eq null
		} //end signalAnswered
   };
	
	//Bricht einen laufenden sendTask für die Adresse ab und plant dbsend neu ein.
	//Mit flag_no_answer==0 wird im Takt des Verbindungs-Timeouts wiederholt, bis signalAnswered den nächsten Task startet.
	private boolean startSendTask(String address,SendObject dbsend){
		if (address==null) return false;
		if (currentSending==null) currentSending = new ConcurrentHashMap<String,SendObject>();
		if (connections == null) connections = new ConcurrentHashMap<String, ConnectionObject>();

		if (currentSending.containsKey(address)){
			SendObject curr=currentSending.get(address);
			TimerTask task0=curr.sendTask;
			if (task0!=null){
				if (task0.cancel()){
					Log.d(TAG,TAG +" PURGE");
					// purge drops the cancelled task from the timer queue at once instead of when
					// its time comes.
					sendTimer.purge();
				}else{
					Log.e(TAG,TAG + " sendTask.cancel failed!");
				}
			}
			currentSending.remove(address);
		}
		if (testSendObject(dbsend)){
			if (dbsend.sendTask==null){
					// Each run checks that this task is still the one registered for the address
					// by comparing the Object.toString text (class name plus identity hash) of
					// both tasks, and cancels itself if another task has taken over; with no entry
					// in the map, it sends anyway, which is the normal case for one-shot sends.
					dbsend.sendTask = new TimerTask(){
						@Override
						public void run(){
							SendObject curr = currentSending.get(dbsend.Address);
							if  (curr==null || curr.sendTask==null){
								sendTo(dbsend);
							}else{
								String currDesc=curr.sendTask.toString();
								if (currDesc.equals(dbsend.sendTask.toString())){
									sendTo(dbsend);
								}else{
									try{
										dbsend.sendTask.cancel();
										Log.e(TAG,TAG +" sendTask "+dbsend.sendTask.toString() + " terminating self (not in Map). Map has: "+curr.sendTask.toString());
									}catch(Throwable tx){
										Log.e(TAG,TAG +" sendTask "+dbsend.sendTask.toString() 
												+ " terminating self (not in Map) has run into Exception: "+tx.getClass().toString());
									}
								} //end else sendtask is equal
							}//end else curSend not null
						} //end run()
					}; //end sendTask
			}else{
				// A TimerTask that is cancelled or already scheduled cannot be scheduled again, so
				// an incoming object that already has a task gets that task cancelled and a fresh
				// one created.
				Log.d(TAG,TAG+" startSendTask SendObject incoming with sendTask not null!");
				dbsend.sendTask.cancel();
				dbsend.sendTask = new TimerTask(){
					@Override
					public void run(){
						SendObject curr = currentSending.get(dbsend.Address);
						if  (curr==null || curr.sendTask==null){
							sendTo(dbsend);
						}else{
							String currDesc=curr.sendTask.toString();
							if (currDesc.equals(dbsend.sendTask.toString())){
								sendTo(dbsend);
							}else{
								try{
									dbsend.sendTask.cancel();
									Log.e(TAG,TAG +" sendTask "+dbsend.sendTask.toString() + " terminating self (not in Map). Map has: "+curr.sendTask.toString());
								}catch(Throwable tx){
									Log.e(TAG,TAG +" sendTask "+dbsend.sendTask.toString() 
											+ " terminating self (not in Map) has run into Exception: "+tx.getClass().toString());
								}
							} //end else sendtask is equal
						}//end else curSend not null
					} //end run()
				}; //end sendTask
			}//end else dbsend.sendTask is null
			// Repeat period is the connection's timeout when above 1000 ms, otherwise 5000 ms; for
			// example, timeout 8000 sends at 0 ms, 8000 ms, 16000 ms and so on until the task is
			// cancelled.
			int delay = 5000;
			ConnectionObject conWill = connections.get(address);
			if (conWill!=null && conWill.getTimeout()>1000) delay = conWill.getTimeout();
			try {
				// Messages expecting an answer are tracked and repeated; others run once
				// immediately and are deleted from the queue inside sendTo after a clean write.
				if (dbsend.flag_no_answer==0){ 
					currentSending.put(address, dbsend);
					sendTimer.scheduleAtFixedRate(dbsend.sendTask, 0, delay);
				}else{
					sendTimer.schedule(dbsend.sendTask, 0);
				}
			}catch(Throwable tx){
				Log.e(TAG,TAG + " startSendTask scheduleAtFixedRate Exception: "+tx.getClass().toString()+" "+tx.getMessage());
			}
			return true;
		}else{
			return false;
		}
	}	
   
	/**
	 * Valid means non-null, with a non-blank address and non-empty text; as a side effect, the
	 * address is trimmed in place, so later map lookups use the trimmed key.
	 */
	private boolean testSendObject(SendObject obj){
		if (obj==null) { return false; }
		else{
			if (obj.Address==null || obj.Address.trim().length()==0 || obj.toSend==null || obj.toSend.length()==0) return false;
			obj.Address = obj.Address.trim();
		}
		return true;
	}
    
	//holt die nächste Nachricht für die Adresse aus der DB; leere Nachrichten werden gelöscht
    private SendObject getNextSending(String address){
		// On a database error this rebinds and returns null; an empty message with a positive id
		// is deleted and null is returned, so the following call can reach the next message.
		SendObject dummy=null;
		try{
			dummy = dhelp.getToSendByAddress(address);
		}catch(Throwable dbx){
			dbx.printStackTrace();
			Log.e(TAG,TAG+dbx.getMessage());
			reBindDb();
			Log.e("TCP_ConnectionService ", "TCP_ConnectionService  sendEmergency: database disconnect. Message will be send on reconnection");
			return null;
		}
		
		if (isDebugOn) Log.d(TAG,TAG+" getNextSending: "+((dummy==null)?"is null!": dummy.toSend)); 
		if (dummy!=null && (dummy.toSend==null || dummy.toSend.length()==0)){
			try{
				if (dummy.id>0 ){
						dhelp.deleteFromSendById(dummy.id);
						Log.w(TAG,TAG + " found empty message in db. Deleted message. Id="+dummy.id);
				}else{
					Log.w(TAG,TAG + " BREAKING ERROR!! dhelp.getToSendByAddress returned empty message in db. Invalid id, so no chance to delete this bitch!");
				}
			}catch(Throwable thr){
				Log.e(TAG,TAG+" error trying to delete errornous(empty) message from db: "+thr.getClass().getSimpleName());
				thr.printStackTrace();
			}
			return null;
		}else return dummy;
	}
    
    private ServiceConnection svcDB=null;
    /**
     * Static database binder; null until the first bind completes and again after a disconnect,
     * which the connectivity receiver checks before reacting.
     */
    public static DB dhelp;
	/**
	 * Drops any previous binding and binds anew to the database service by explicit component,
	 * returning bindService's result; many error paths call this, and each successful connect
	 * calls StartWorking, whose one-second guard limits repeated runs.
	 */
	public boolean reBindDb() {
		if (svcDB!=null){
			try {
				unbindService(svcDB);
			} catch (Throwable e) {
			}
		}
		svcDB = new ServiceConnection(){
			@Override
			public void onServiceConnected(ComponentName name, IBinder service){
				Log.d(TAG,TAG +" DB onServiceConnect");
				dhelp = DB.Stub.asInterface(service);
				// The FINISH receiver and the main work loop start only here, once the binder is
				// known.
				registerTerminateReceiver();
				StartWorking();
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Losing the database stops all connections; work resumes when onServiceConnected
				// fires again.
				dhelp = null;
				unbindService(svcDB);
				Log.e(TAG,TAG +" Datenbankanbindung verloren (onServiceDisconnected)! Shutdown!");
				shutdownAll();
			}
	        
        };
        Intent intent = new Intent("com.dalvolio.osk.DB");
        intent.setClassName("com.dalvolio.oner.lifa", "com.dalvolio.oner.lifa.db.DBShare");
        // Flag 0x0001 is BIND_AUTO_CREATE, so the database service is created if it is not already
        // running.
        return bindService(intent, svcDB , 0x0001);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		reBindDb();
		registerCommuNewReceiver();
		registerCommChangeReceiver();
		
		connections = new ConcurrentHashMap<String, ConnectionObject>();
        currentSending = new ConcurrentHashMap<String, SendObject>();
		Log.d(TAG, TAG + " onCreate finished: "+this.toString());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// stopSelf(serviceID) in the terminate receiver stops the service only if this is the
		// newest start id.
		serviceID=startId;  //has to be same - otherwise the stop service method doesnt work.
		isShutdownUpdate = false; //when ondestroy is called, check before if an update signal came in via options before.
		
		setWakeLock();
		if (dhelp!=null && mainChecker==null){//wir haben bereits dhelp und rufen daher onStartCommand nochmal auf
			//dann gehen wir nochmal in die working Methode, um nach Timer und Verbindungen zu checken
			StartWorking();
		}
		registerCommuNewReceiver();   //NEUSTART BROADCAST
		registerCommChangeReceiver();
		Log.d(TAG,TAG +" onStartCommand called.");
		// START_STICKY makes the system recreate the service after it is killed, which runs
		// onCreate and rebinds the database.
		return Service.START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!isShutdownUpdate){
			Log.e(TAG,TAG +"ConnectionService onDestroy without shutdown + update signal!!");
		}
		shutdownAll();
		if (ConnChange!=null){
			unregisterReceiver(ConnChange);
		}
		if (CommuNew!=null) unregisterReceiver(CommuNew);
		if (TerminateReceiver!=null) unregisterReceiver(TerminateReceiver);
		if (DialogClosedReceiver!=null) unregisterReceiver(DialogClosedReceiver);
		if (svcDB!=null){
			try {
				unbindService(svcDB);
			} catch (Throwable e) {
			}
		}
    	active=false;
		Log.d(TAG, TAG + " onDestroy finished: "+this.toString());
	}

    /**
     * Single timer thread that runs all send and ping tasks; shutdownAll replaces it, because a
     * cancelled Timer accepts no new tasks.
     */
    private Timer sendTimer = new Timer();
    private Timer mainCheckTimer = new Timer();   //Master-Timer, wird in StartWorking gestartet und prüft ob da noch überall alles so läuft..

    /**
     * Time of the last StartWorking run in ms; 0 lets the next call pass the guard.
     */
    long lastStartWorkingCall=0;
	/**
	 * Synchronized and limited to one run per second, since the bind callback, restarts and
	 * onStartCommand can all call it close together.
	 */
	private synchronized void StartWorking(){
		if (lastStartWorkingCall>0 && System.currentTimeMillis()-lastStartWorkingCall<1000){
			//die Working Methode wurde vor weniger als 1sek abgerufen > keine weitere ausführung
			Log.d(TAG,TAG +" StartWorking was already called less than 1Sek ago. NOOP");
			return;
		}
		lastStartWorkingCall=System.currentTimeMillis();
		if (isDebugOn) Log.d(TAG,TAG +" *** StartWorking ***");
		
		thisMainlooper=Looper.myLooper();
		active=true;
		if (currentPings==null) currentPings = new ConcurrentHashMap<String, SendObject>();
		if (connections==null) connections = new ConcurrentHashMap<String, ConnectionObject>();
		if (currentSending==null) currentSending = new ConcurrentHashMap<String, SendObject>();
		if (listeners==null) listeners = new ConcurrentHashMap<String,Thread>();
		if (lastSend==null) lastSend = new ConcurrentHashMap<String,Calendar>();

		try{
			// Default gate address used when the setting is absent; the same value is used when
			// the database call fails.
			gateConnection=dhelp.getStringSetting("w4n_server_url", "portal.example:30175");
		}catch(Throwable t){ 
			Log.d(TAG, TAG+" Exception on accessing dhelp's w4n_server_url! Try using portal.example:30175");
			gateConnection="portal.example:30175";
			t.printStackTrace();
			reBindDb();
		}
		// An immediate ping is scheduled only when a gate connection object already exists; right
		// after shutdownAll the map is empty, so the first ping then comes from reconnectSingle.
		if (gateConnection!=null && connections!=null && connections.get(gateConnection)!=null){
			Log.d(TAG,TAG +" sending Ping without waiting...");
			reStartPingTask(gateConnection,true);
		}
		
		NET_CONNECTION = checkInternetConnectionTo();
		
		// Built once per working period; shutdownAll clears mainChecker so that the next
		// StartWorking builds a new timer and task.
		if (mainChecker==null){
			// A Timer cannot take new tasks after cancel, hence the fresh Timer created below.
			if (mainCheckTimer!=null){ //HAS TO CANCEL BEFORE
				try{
					mainCheckTimer.cancel();
				}
				catch(Exception e){
					Log.e(TAG, TAG +" error canceling mainCheckTimer: ",e);
		            e.printStackTrace();
				}
			}
			mainCheckTimer = new Timer();
			// Every 30 s on the checker's timer thread: restart sibling services if needed, then,
			// for each address with queued messages plus the gate address, ensure a live socket
			// and listener, check for long gate silence, and start either the next queued message
			// or a ping.
			mainChecker = new TimerTask() {
				@Override
				public void run() {
					if (isDebugOn) Log.d(TAG,TAG +" inside MainChecker");
					boolean PIGateAppRunning = getPIGateAppServiceRunning();
					// START_ALL is broadcast when position control is down, or when the gate
					// package is installed but its service is not running.
					if ((getIsPositionControllerRunning()==false) || (getIsPIGateInstalled()==true && PIGateAppRunning==false)) {
						Log.d(TAG,TAG +" mainChecker PositionControlService or PIGateAppS  NOT running! Broadcast start_all");
						Intent mIntent = new Intent();
						mIntent.setAction("com.dalvolio.oner.lifa.START_ALL");
						mIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
						sendBroadcast(mIntent);
					} else {
						Log.d(TAG,TAG +" mainChecker PositionControlService and PIGateAppS are running LicenceStatus.");
					}
					ArrayList<String> keysFromDBBecauseStringToSend=null;
					try{
						keysFromDBBecauseStringToSend = (ArrayList<String>) dhelp.selectConnectionsWaitingSend();
					}catch(Throwable tx){
						Log.e(TAG,TAG +" mainChecker Exception on dhelp.selectConnectionsWaintingSend");
						reBindDb();
					}
					if (keysFromDBBecauseStringToSend==null) keysFromDBBecauseStringToSend = new ArrayList<String>();
					// The gate address is appended if missing, so the gate gets a connection check
					// and pings every cycle even when nothing is queued.
					if (!keysFromDBBecauseStringToSend.contains(gateConnection)) keysFromDBBecauseStringToSend.add(gateConnection);
					
					if (keysFromDBBecauseStringToSend.isEmpty() ){
						Log.d(TAG,TAG +" mainChecker Loop: no connections waiting send found (must be at least 1)");
					}
					for (int i=0; i<keysFromDBBecauseStringToSend.size(); i++) {

						String adress = keysFromDBBecauseStringToSend.get(i);
						if (connections==null) connections = new ConcurrentHashMap<String, ConnectionObject>();
						ConnectionObject conDummy=connections.get(adress);

			            // Reconnects when the socket is missing, closed or shut down, or when no
			            // listener thread is registered; reconnecting runs on its own thread, so
			            // the rest of this pass still sees the old state.
			            if (!checkConnection(conDummy) || listeners.get(adress)==null){    
				            reconnectSingle(adress);
			            }
			            if (isDebugOn) Log.d(TAG, TAG+ " MainChecker Loop: startSendTask for "+adress);
						
			            SendObject curSend = currentSending.get(adress);
			            SendObject getNext = getNextSending(adress);
			            
						Date now=new Date();

						long lgi = -1;
						long ltr = -1;
						// A positive cangine_success_error blocks the silence restart; a database
						// error here allows it.
						boolean canRestartNouw=true;
						try{
							lgi = dhelp.getLongSetting("w4f_last_gate_incoming", -1);
							ltr = dhelp.getLongSetting("w4f_last_tcp_reset", -1);
							int cangine = dhelp.getIntSetting("cangine_success_error", 0);
							if (cangine>0){
								canRestartNouw=false;
							}else{
								canRestartNouw=true;
							}
						} catch (Throwable dbh) {
							dbh.printStackTrace();
							canRestartNouw=true;
						}
						// A restart needs both the last gate input and the last TCP reset to be
						// over 300000 ms old; for example, input 6 min ago but a reset 2 min ago
						// gives no restart, so restarts are at least 5 min apart, and unset (-1)
						// values never trigger one.
						if ( (lgi>0) && (now.getTime()-lgi > (5 * 60 * 1000)) ) {
							//wenn wir länger als 5min keine Antwort bekommen:
							if ( (ltr>0) && (now.getTime()-ltr > (5 * 60 * 1000)) ) {
								if (canRestartNouw)	{
									Log.d(TAG, TAG + " over 5min no answer from Server.. resetting all TCP connections."); 
									// doRestart cancels this checker's own timer and schedules a
									// new checker; the rest of this loop still runs against the
									// now-cleared maps.
									doRestart();
								}
							}		
						}
			            
						
			            if  ( (curSend!=null)  && (curSend.sendTask!=null) ){ 
			               	Log.d(TAG,TAG+" mainChecker sendTask active for "+adress);
			            }
			            else if (getNext!=null && getNext.toSend!=null && getNext.toSend.length()>0 ){
			               	startSendTask(adress,getNext);
			            }else{
				            if (currentPings==null){ 
				            	currentPings = new ConcurrentHashMap<String, SendObject>();
				            }
			               	SendObject currPing = currentPings.get(adress);
			               	if  (currPing!=null && currPing.sendTask!=null){
					               	Log.d(TAG,TAG+" mainChecker ping active for "+adress);
			               	}else{
				               	//es gibt weder einen currPing noch ein getNext, daher schicken wir ein Ping
				            	reStartPingTask(adress,false);
			               	}
			            }
					} //end for
				}
			};
			// First run after 10 ms, then every 30000 ms at a fixed rate.
			mainCheckTimer.scheduleAtFixedRate(mainChecker, 10, CYCLE_CHECK_NEW_MESSAGE); 				 
		}else{
			if (isDebugOn) Log.d(TAG,TAG +"main checker already running");
		}		
    }// end Startworking
	
	/**
	 * Copies len bytes starting at offset into a new array; an offset plus len beyond the input
	 * throws ArrayIndexOutOfBoundsException, and a negative len throws NegativeArraySizeException.
	 */
	public static byte[] cutByteArray(byte [] inArray, int offset, int len){
		byte [] outArray;
		outArray = new byte[len];
		for (int i=0 ; i<len ; i++){
			outArray[i] = inArray[offset+i];
		}
		return outArray;
	}

	/**
	 * Writes one message line if the address's socket is connected and below its retry limit,
	 * otherwise reconnects; after a clean write, answer-expecting messages count a retry, one-shot
	 * messages are deleted from the queue by id, and in both cases the ping timer is restarted.
	 */
	private void    sendTo(final SendObject dbsend_love){ //ACHTUNG: NICHT MAINTHREAD
		try{
		if (!testSendObject(dbsend_love)){
			Log.e(TAG,TAG + "sendTo kommt mit adress == null. Abbruch.");
			return;
		}
		if (connections==null){ connections = new ConcurrentHashMap<String, ConnectionObject>(); }
	
		ConnectionObject conDummy=null;
		if (dbsend_love!=null) { conDummy = connections.get(dbsend_love.Address);}
		// Retries count only writes that still await an answer; once currentRetries reaches
		// maxRetries, the socket is rebuilt, which also resets the counter; for example,
		// maxRetries 5 and timeout 5000 give writes at 0, 5, 10, 15 and 20 s, and at 25 s the
		// socket is rebuilt.
		if ((checkConnection(conDummy) && !conDummy.isRetriesFull())) {			      
			String msg = dbsend_love.toSend;
			// The writer is created here only if reconnectSingle could not create it; autoflush is
			// on, and flush is also called explicitly.
			if (conDummy.outputWriter==null){ 
				PrintWriter tempout = null;
				try{
					if (isDebugOn) Log.d(TAG,TAG +" new outputwriter..");
					tempout = new PrintWriter( new BufferedWriter(new OutputStreamWriter(conDummy.getSocket().getOutputStream())), true);
					conDummy.outputWriter=tempout;
					connections.put(dbsend_love.Address, conDummy);
				}catch(Throwable dbx){
					Log.e(TAG, TAG + " "+"ioException in printwriter creation");
					dbx.printStackTrace();
				}
			}
			
			try{ 
				if (conDummy.outputWriter!=null){
					if (isDebugOn) Log.d(TAG,TAG + "toSend now writing to socket: "+msg+" id: "+dbsend_love.id+" writer: "+conDummy.outputWriter.toString());
					conDummy.outputWriter.println(msg);
					conDummy.outputWriter.flush();
				}else{
					Log.e(TAG,TAG + " sendTo: unable to get BufferedWriter");
				}
			}catch(Throwable dbx){
				Log.e(TAG, TAG + " "+"Exception on writing to output stream on address "+dbsend_love.Address+": "+dbx.getLocalizedMessage());  
			} 
			// An interrupted thread stops here, before the error check and before retries or
			// deletion are touched.
			if (Thread.currentThread().isInterrupted()) return;
			boolean errorCounter=false;
				// PrintWriter swallows IOExceptions, so checkError is the only sign that the write
				// failed.
				errorCounter=conDummy.outputWriter.checkError();
			if (errorCounter){

				Log.w(TAG, TAG + " error on writing to "+dbsend_love.Address);
				// Assigns and tests the current connectivity in one step: with a network, only
				// this address is rebuilt; without one, every connection is shut down.
				if (NET_CONNECTION = checkInternetConnectionTo()){
					reconnectSingle(dbsend_love.Address);
				}else{
					Log.d(TAG,"sendTo no connection. shutdownAll");
					shutdownAll();
				}
								
			}else{
				
				Log.w(TAG, TAG + " NO errors while writing to "+dbsend_love.Address + " try nr: "+conDummy.currentRetries);
				if (dbsend_love.flag_no_answer==0) {
					conDummy.addTry();
				}else{
					try{
						// One-shot messages count as delivered once written; the delete call also
						// runs for pings and direct sends, which carry id -1.
						dhelp.deleteFromSendById(dbsend_love.id);
					}catch(Throwable t){
						reBindDb();
					}
				}

	           	// Restarting the ping after each successful write pushes the next ping back by the
	           	// full wait, so pings follow only quiet periods.
	           	reStartPingTask(dbsend_love.Address,false);
		
			}
		}
		else{
			Log.d(TAG, TAG + " sendTo: call reconnect: socketOK? "+ checkConnection(conDummy)+" retries: "+ ((conDummy==null) ? " no ConnectionObject" : conDummy.currentRetries)); 
			// The ping call does nothing when no connection object exists for the address yet.
			reconnectSingle(dbsend_love.Address);
			reStartPingTask(dbsend_love.Address,false);

		}
		
		}catch(Throwable genThr){
			Log.e(TAG,TAG +" exception on sendTo");
			genThr.printStackTrace();
		}
  
	}
	
	/**
	 * Set once the first immediate ping is scheduled; reconnectSingle sends an immediate gate ping
	 * only while this is false.
	 */
	boolean firstPing=false;
	/**
	 * Keeps at most one pending ping per address in currentPings, replacing any pending one with a
	 * new TimerTask; when it fires, a copy goes to startSendTask as a one-shot send, and sendTo
	 * then calls back here, so pings repeat as long as writes succeed.
	 */
	private void reStartPingTask(String ForAdress, boolean sofort){
		if (connections == null) connections = new ConcurrentHashMap<String, ConnectionObject>();
		if (currentPings==null) currentPings = new ConcurrentHashMap<String,SendObject>();
		ConnectionObject cop=connections.get(ForAdress);
		// Addresses without a connection object or without ping text get no ping.
		if (cop!=null){
			if (cop.ping_msg==null || cop.ping_msg.length()==0){
				Log.w(TAG,TAG +" Ping Task for "+ForAdress+" : kein Ping. Abbruch");
				return;
			}
		}else{
			Log.e(TAG,TAG +" reStartPingTask: connection ist null! Noop.");
			return;
		}
		SendObject object = currentPings.get(ForAdress);
		if (object==null){
            if (isDebugOn) Log.d(TAG,TAG +" reStartPingTask: no Ping in Map, making new");
			object = new SendObject();
			object.toSend=cop.ping_msg;
			object.Address=ForAdress;
			object.id=-1;
			object.flag_no_answer=1;
			object.prio=5;
		}else{ //object ist currentPings.get(address)
			if (object.sendTask!=null){
				if (sofort){
					Log.d(TAG,TAG + " sofort = true aber es gibt schon einen ping task.. kein neustart der alte Ping l\u00ef\u00bf\u00bduft weiter");
				}
				// The overridden cancel also removes the map entry, which is why the entry is put
				// back after the new task is assigned.
				if (object.sendTask.cancel()){ 															//canceln
					if (isDebugOn) Log.d(TAG,TAG +" reStartPingTask: cancel old Ping Task. PURGE");
					sendTimer.purge(); 
				} else Log.e(TAG,TAG +" reStartPingTask: pingTask.cancel failed!");
			}else{
				Log.e(TAG,TAG +" ERROR reStartPingTask: Object for currentPing without sendTask!!!");
			}
		}
		final String address = ForAdress;
		TimerTask pingTask = new TimerTask() { 
			@Override
			public void run() {
				
				ConnectionObject cop = connections.get(address);

				SendObject object = currentPings.get(address);
				if (object!=null && object.toSend!=null && object.toSend.length()>0){
					// A copy is sent so the object held in currentPings is not handed to
					// startSendTask, which would give it a send task of its own.
					SendObject copyObj=new SendObject();
					copyObj.Address=new String(object.Address);
					copyObj.flag_no_answer=1; //denn die Pings haben keine Datenbank ID
					copyObj.id=-1; // dito
					copyObj.toSend=new String(object.toSend);
					copyObj.prio=object.prio;
					copyObj.sendTask=null;
					// Removing the entry before sending lets the reStartPingTask call made from
					// sendTo create a fresh entry.
					currentPings.remove(address);
					startSendTask( address,copyObj);

				}else{
					Log.e(TAG,TAG + " pingTask for "+address+": toSend empty! NOOP");
				}
	
			}//end run
			
			@Override
			public boolean cancel(){
				boolean retur = super.cancel();			//Objekt selbst canceln
		       	 try{
		       		currentPings.remove(address); //Objekt in Map entfernen
		       	 }catch(Throwable t){}
		       	 return retur;
			}
				
		}; //end pingTask
		object.sendTask = pingTask;
		currentPings.put(address, object);	
		Date ldb= new Date();
		long delay=-1;
		Date lastAnswer = null;
		
		try{
			lastAnswer = new Date(dhelp.getLongSetting("w4f_last_gate_incoming", -1));
		} catch (Throwable dbh) {
			dbh.printStackTrace();
		}
		// delay is the number of ms since the last gate input, or -1 when that is unknown.
		if (lastAnswer!=null && lastAnswer.getTime()>0)   	delay = ldb.getTime()-lastAnswer.getTime() ;

		if (sofort){
			Log.d(TAG,TAG + " instant ping without waiting.");
			try{
				sendTimer.schedule(pingTask, 10);
			}catch(Throwable tx){
				Log.e(TAG,TAG +" error on instant ping timer schedule");
			}
			firstPing=true;
		}else{
			// For example, last input 90 s ago gives delay 90000, which is under 120000, so the
			// task waits ping_msg_wait*1000 ms (60 gives 60 s); last input 3 min ago gives a 5000
			// ms wait.
			if  (delay<(1000*60*2)){
				//letzter Gate-Kontakt vor weniger als 2min (oder unbekannt): normale Ping-Wartezeit
                if (isDebugOn) Log.d(TAG,TAG + " ping msg wait:" + cop.ping_msg_wait+ " sek");
                sendTimer.schedule(pingTask, cop.ping_msg_wait*1000);
			}else{
                if (isDebugOn) Log.d(TAG,TAG + " over 2min no gate contact. ping msg wait: 5 sek");
				sendTimer.schedule(pingTask, 5000);
			}
		}
		
	}
	
	private boolean checkConnection(ConnectionObject conDummy){
		// A connection object without a socket counts as disconnected.
		if  (conDummy!=null && conDummy.ds!=null)   return checkSocket(conDummy.ds);
		else  return false;
	}
	
	/**
	 * True only for a socket that is connected, not closed, and with neither direction shut down;
	 * it does not probe the peer, so a silently dropped link still reads as open.
	 */
	public static boolean checkSocket(Socket sock ){
		if (sock==null) return false;
		else if (!sock.isConnected()) return false;
		else if (sock.isClosed()) return  false;
		else if (sock.isInputShutdown()) return  false;
		else if (sock.isOutputShutdown()) return  false;
		else return true;
	}
	
	/**
	 * Tears down one address in order: cancel its tracked send, interrupt and drop its listener,
	 * close the socket, then remove the connection object; errors are printed and not rethrown.
	 */
	private void closeSock(String adress) {
		try{
			if (adress==null || adress.length()==0) return;
        	Log.d(TAG,TAG +" closeSock Key: "+adress);
			SendObject object = (currentSending!=null) ? currentSending.get(adress) : null;
			if (object!=null){
				if (object.sendTask!=null){
					if (!object.sendTask.cancel()) Log.e(TAG,TAG +" sendTask.cancel failed!");
					else{
						if (isDebugOn) Log.d(TAG,TAG +" PURGE");
						if (sendTimer!=null) sendTimer.purge();
					}
				}	
				currentSending.remove(adress);
			}
			
			if (listeners!=null){
				if (listeners.get(adress)!=null){
					Thread listener = listeners.get(adress);
					listener.interrupt(); 
					listeners.remove(adress);
				}
			}
			
			if (connections!=null){
				if (connections.get(adress)!=null && connections.get(adress).getSocket()!=null) {
					if (!connections.get(adress).getSocket().isClosed()) {
						connections.get(adress).getSocket().close();
					}
				}
			}
	    	if (connections!=null) connections.remove(adress);
		}catch(Throwable t){
			t.printStackTrace();
		}
	}
	
    /**
     * Stops everything for all addresses and records the reset time in w4f_last_tcp_reset, which
     * mainChecker uses to space out silence restarts; afterwards only StartWorking brings work
     * back.
     */
    private void shutdownAll(){
    	Log.d(TAG,TAG +" shutdownAll called. Terminating all threads");
		try{
			dhelp.setLongSetting("w4f_last_tcp_reset", new Date().getTime());
		}catch(Throwable tx){
		}
    	
    	active=false; //flag zurücksetzen
    	Intent PIGroutrefresh = new Intent();
    	PIGroutrefresh.setAction("com.dalvolio.service.driver.LurIntent");
    	// Every teardown also sends this broadcast to another component.
    	sendBroadcast(PIGroutrefresh);	
    	if (listeners==null) listeners = new ConcurrentHashMap<String,Thread>();
    	if (currentPings==null) currentPings = new ConcurrentHashMap<String, SendObject>();
    	Log.d(TAG,TAG +" now interrupting "+listeners.size()+" listeners."); 
    	// Listeners sleeping in their poll loop exit through InterruptedException; one blocked in
    	// read fails once its socket is closed below and then sees its interrupt flag.
    	for /* each */ (Thread listeningThread : listeners.values() ){
    		Log.d(TAG,TAG + " shutdownAll interrupt listener "+listeningThread);
    		try{
    			listeningThread.interrupt();
    		}catch(Throwable t){
    			Log.e("TCP_ConnectionService " , "TCP_ConnectionService  exception while closing listener "+listeningThread);
    		}
    	}
    	
    	for /* each */ (ConnectionObject update : connections.values() ){
    		if (update!=null){
    			if (update.getSocket() != null) {
    				if ( !update.getSocket().isClosed() )   
    					try {
    						update.getSocket().close();
    					} catch (Throwable e) {
    						e.printStackTrace();
    					}
    			}
    		}
    	}
    	connections.clear();
    	currentSending.clear();
    	currentPings.clear();
    	listeners.clear();
    	
    	// Cancelling drops every queued send and ping task at once.
    	sendTimer.cancel();
    	sendTimer = new Timer(); //neue Timer, sonst gibts immer den alten
    	
    	// mainCheckTimer is not replaced here; StartWorking creates a new one because mainChecker
    	// is set to null below.
    	mainCheckTimer.cancel();
    	
    	// Resetting the guard lets the StartWorking call in doRestart run immediately.
    	lastStartWorkingCall=0;
    	mainChecker=null;    
		Log.d(TAG,TAG +" shutdownall finished. Nothing should run here now..");
    }

    private void doRestart()
    {  	Log.d(TAG, "doRestart called");
    	// Order matters: teardown clears the guard and mainChecker, which the following
    	// StartWorking needs to rebuild the checker.
    	shutdownAll(); 
    	StartWorking();
    }
    
    /**
     * Closes any existing socket for the address on the caller's thread, then connects on a fresh
     * thread so the blocking connect does not run on the caller's thread; that thread reuses or
     * builds the ConnectionObject, starts a listener, sends the first gate ping once and starts
     * the next queued message.
     */
    private void reconnectSingle(final String adr) {
    	try{
    		Log.d(TAG,TAG + " reconnectSingle. Adress = "+adr);
    		
			// The tracked repeating send is cancelled first so it does not write to the socket
			// being replaced.
			SendObject object = null;
			if (currentSending!=null)
				object = currentSending.get(adr);
			if (object!=null){
				if (object.sendTask!=null){
					if (object.sendTask.cancel()){
						Log.d(TAG,TAG +" PURGE");
						sendTimer.purge();
					} 
					else Log.e(TAG,TAG +" sendTask.cancel failed!");
				}
				currentSending.remove(adr);
			}
			
    		// A format other than host:port is only logged; the connect thread uses the first two
    		// parts and gives up if there is no second part or it is not a number.
    		String url_port[] = adr.split(":");
    		if (url_port.length!=2){
    			Log.e(TAG, "address format error url:port could not be parsed: "+adr);
    		}
			if (connections==null) connections = new ConcurrentHashMap<String, ConnectionObject>();
			ConnectionObject cop = connections.get(adr);
			if (cop!=null){
				// Closing the old socket also ends a read blocked on it in the old listener
				// thread.
				if (cop.ds !=null && !cop.ds.isClosed()){
					try {
						connections.get(adr).ds.getOutputStream().close();
					} catch( Throwable ex2 ) {
				        if (isDebugOn) Log.d(TAG,TAG +" reconnectSingle Exception on closing output stream ");
				        ex2.printStackTrace();
				    }
					try {
						connections.get(adr).ds.getInputStream().close();
					} catch( Throwable ex2 ) {
				        if (isDebugOn) Log.d(TAG,TAG +" reconnectSingle Exception on closing input stream ");
				        ex2.printStackTrace();
				    }
					try {
						connections.get(adr).ds.getOutputStream().close();
						connections.get(adr).ds.close();
					} catch( Throwable ex2 ) {
				        if (isDebugOn) Log.d(TAG,TAG +" reconnectSingle Exception on closing socket ");
				        ex2.printStackTrace();
				    }
				}
			}

			Thread reconnectThread = new Thread(){
    			@Override
    			public void run()  {
    				Socket newSocket=null;
    				int port=0;
					try {
						// This constructor connects at once with no timeout argument, so the
						// thread blocks until the connection succeeds or the system connect
						// timeout ends it.
						port = Integer.parseInt(url_port[1]);
						newSocket = new Socket(url_port[0],port );
					} catch( Throwable e1 ) {
			            if (isDebugOn) Log.e(TAG,TAG +" cannot make socket for adr "+url_port[0]+":"+port);
			            Log.e(TAG,TAG+e1.getClass().toString());
			    		if (connections!=null && connections.contains(adr)) connections.remove(adr);
			            return;
			        }
					ConnectionObject cop = connections.get(adr);
					// An existing object keeps its settings; only a new one loads settings from
					// the database.
					if (cop==null) {
						cop = new ConnectionObject(adr, newSocket);
						HashMap<String,Object> comStg = loadComSettingsFromDb(adr);
						cop.setComSettings(comStg);
					}
					cop.ds=newSocket;
    				try {
    					cop.outputWriter = new PrintWriter( new BufferedWriter(new OutputStreamWriter(cop.getSocket().getOutputStream())), true);
					} catch (Throwable ex1) {
						Log.e(TAG,TAG +" cannot make Writer for Socket");  
			        }
    				try {
						cop.inputReader = new BufferedReader(new InputStreamReader(cop.ds.getInputStream()));
					} catch (Throwable ex1) {
						Log.e(TAG,TAG +" cannot make Reader for Socket");  
			        }
					// A fresh socket starts with a clean retry count.
					cop.resetRetries();
	    			connections.put(adr, cop);
			       	Log.d(TAG,TAG +" reconnectSingle starting listener for "+adr);
					// receive does nothing if a live listener for the address is already
					// registered.
					receive(adr);
		             // An immediate gate ping is sent only while no immediate ping has yet been
		             // scheduled in this service's life.
		             if (adr.equals(gateConnection) && firstPing==false){
                          	reStartPingTask(gateConnection,true);
                     }
			         startSendTask(adr,getNextSending(adr));
    			}// end run
    		}; //end thread
    		try{
    			reconnectThread.start();
    		}catch(Throwable tt){
    			Log.e(TAG,TAG +" reconnect single: Exception on making socket");
    		}
    	}catch(Throwable dhexc){
    		dhexc.printStackTrace();
    	}
    }
   
    /**
     * Fetches communication settings keyed by device id rather than by address, so all addresses
     * share them, then keeps ping_msg only for the gate address; built-in defaults apply when the
     * database gives nothing, and a positive w4n_ping_intervall_sec overrides ping_msg_wait.
     */
    private HashMap<String,Object> loadComSettingsFromDb(String targetUrl){
    	HashMap<String,Object> retur=null;
    	try {
			retur = (HashMap<String, Object>) dhelp.getComSettings(getImei());
			//nur die Gate-Verbindung bekommt einen Ping
			if (targetUrl==null || !targetUrl.equals(gateConnection)) retur.put("ping_msg", null);
		} catch (Exception e) {
			reBindDb();
		    Log.e(TAG, TAG + " no ComSettings found for address="+targetUrl);
		    e.printStackTrace();
		}
		if (retur == null) {
			retur = new HashMap<String, Object>();
			// Defaults: a 5000 ms repeat period, 5 retries and no plugin.
			retur.put("timeout", 5000);
			retur.put("retries", 5);
			retur.put("plugin_id", -1);
			if (targetUrl==null || !targetUrl.equals(gateConnection) ) retur.put("ping_msg", null);
			else retur.put("ping_msg", HelperFunctions.finishGateCmd("FRCMD,"+getImei()+ ",_Ping"));
			retur.put("ping_msg_wait", 61000);
		}
    	int durationFromSetting=-1;
		try {
			durationFromSetting = dhelp.getIntSetting("w4n_ping_intervall_sec", -1);
		} catch (Exception e) {
		}
    	// reStartPingTask multiplies this value by 1000, so a setting of 60 schedules the ping
    	// 60000 ms ahead.
    	if (durationFromSetting>0 )	retur.put("ping_msg_wait", durationFromSetting); 
		
	    return retur;
    }
    
    /**
     * Holds one address's socket, reader, writer, retry counter and communication settings;
     * instances live in connections and are shared by sender, listener and reconnect threads
     * without locking.
     */
    public class ConnectionObject {
		public static final int START_NO_LISTEN=0,
								START_LISTEN=1,
								START_FORCE_LISTENER_RESTART=2,
								START_FORCE_LISTENER_STOP=3;

		public static final int STATE_NOCONNECTION =0,
								STATE_TRYCONNECT=1,
								STATE_BEFORELISTEN=2,
								STATE_LISTENING=3;
				    		
    	/**
    	 * Null or empty means reStartPingTask schedules no pings for this connection.
    	 */
    	public String ping_msg=null; 
		/**
		 * reStartPingTask schedules pings ping_msg_wait*1000 ms ahead.
		 */
		public int ping_msg_wait=0;
		public int plugin_id=0;

		private String url="";       
    	private int port=0;
		private Socket ds=null;
		
		private int maxRetries=5;
		private int currentRetries=0;
		
    	/**
    	 * Repeat period in ms for sends that await an answer; startSendTask uses it only when it
    	 * is above 1000.
    	 */
    	private int timeout=5000;
		public BufferedReader inputReader=null;
		public PrintWriter outputWriter=null;
		public InputStream inStream=null;
		
    	public String getAddress(){
    		return url+":"+port; 
    	}
		/**
		 * Snapshot of the current settings under the same keys setComSettings reads, plus the
		 * address.
		 */
		public HashMap<String,Object> getComSettings(){
			HashMap<String,Object> retur=new HashMap<String,Object>();
			retur.put("address", getAddress());
			retur.put("plugin_id", plugin_id);
			retur.put("timeout", timeout);
			retur.put("retries", maxRetries);
			retur.put("ping_msg", ping_msg);
			retur.put("ping_msg_wait", ping_msg_wait);
			return retur;
		}
		/**
		 * Applies the settings in order and may stop early: without plugin_id nothing is applied,
		 * and without ping_msg the wait stays unchanged; missing timeout or retries fall back to
		 * 5000 ms and 5, and values of another type throw ClassCastException.
		 */
		public void setComSettings(HashMap<String,Object> source){
			if (source==null) return;
			
			Object vTemp;
			vTemp = source.get("plugin_id");
			if (vTemp==null) return;
			else plugin_id=(Integer)vTemp;

			vTemp = source.get("timeout");
			if (vTemp==null) timeout=5000;
			else timeout=(Integer)vTemp;

			vTemp = source.get("retries");
			if (vTemp==null) maxRetries=5;
			else maxRetries=(Integer)vTemp;
			
			ping_msg=(String)source.get("ping_msg");
			if (ping_msg==null) return;
			
			vTemp = source.get("ping_msg_wait");
			if (vTemp==null){ 
				try{
					// A missing wait is read from the database through AppService's binder in
					// seconds and multiplied by 1000, with 60000 as the fallback when that fails.
					ping_msg_wait=AppService.dhelp.getIntSetting("w4n_ping_intervall_sec", 60)*1000;
				}catch(Exception tr){
					reBindDb();
					Log.d(TAG,TAG +" Exception on reading w4n_ping_intervall_sec from DB. Using 60sec.");
					ping_msg_wait=60*1000;
					tr.printStackTrace();
				}
			}else ping_msg_wait=(Integer)vTemp;
		}
		
		/**
		 * Negative values are ignored; zero makes isRetriesFull true immediately.
		 */
		public void setMaxRetries(int max_retries){
			if (max_retries>=0) maxRetries=max_retries;
		}
		public int getMaxRetries(){
			return maxRetries;
		}
		public void resetRetries(){ currentRetries=0; }
		public void addTry(){ currentRetries++; }
		/**
		 * With maxRetries 5, this turns true after the fifth counted write.
		 */
		public boolean isRetriesFull(){
			return (currentRetries>=maxRetries);
		}
		
		/**
		 * Values under 1000 ms are ignored.
		 */
		public void setTimeout(int new_timeout){
			if (new_timeout>=1000) timeout=new_timeout;
		}
		public int getTimeout(){
			return timeout;
		}
		
    	public String getUrl(){ return url; }
    	public Socket getSocket(){ return ds; }
    	public void setSocket(Socket new_socket){ ds=new_socket; }
    	public int getPort(){ return port; }
    	
		/**
		 * Reports only TRYCONNECT or LISTENING, based solely on whether a socket is set.
		 */
		public int getState(){
			if (ds==null) return STATE_TRYCONNECT;
			else return STATE_LISTENING;
		}
		public String getStateDescription(){
			return getStateDescription(getState());
		}
		public boolean getIsDynamicPing(){
			return false;
		}
		public String getStateDescription(int state){
			switch (state){
				case STATE_TRYCONNECT:
					return "STATE_TRYCONNECT";
				case STATE_BEFORELISTEN:
					return "STATE_BEFORELISTEN";
				case STATE_LISTENING:
					return "STATE_LISTENING";
				case STATE_NOCONNECTION:
					return "STATE_NOCONNECT";
			default:
				return "STATE_UNDEFINED";		
			}
		}
		/**
		 * Splits host:port; the port must parse as an integer, or Integer.valueOf throws
		 * NumberFormatException.
		 */
		ConnectionObject(String New_url, Socket s){
    		url = New_url.split(":")[0];
    		port = Integer.valueOf(New_url.split(":")[1]);
    		ds = s; 
    		inputReader=null;
    		outputWriter=null;
    		inStream=null;
    	} 
	}
	
	public class SendingTimes{
		public Date lastSend;
		public Date lastReceive;
	}
	

	
    public class ThreadedListener implements Executor {
        /**
         * Runs each task on a new thread of its own.
         */
        public void execute(Runnable r) {
           new Thread(r).start();
        }
     }
	
	   /**
	    * Reacts to CONNECTIVITY_ACTION: losing the network shuts everything down, and regaining it
	    * after a loss restarts; while the database binder is null, only NET_CONNECTION is updated.
	    */
	   public class ConnectionBroadcastReceiver extends BroadcastReceiver { 
		@Override
		public void onReceive(Context arg0, Intent intent) {
	    	boolean noNet = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);  //gibt false zurück wenn keine info mit dabei is
			Log.d(TAG,TAG +" ConnectionBroadcastReceiver: NET_CONNECTION=" + !noNet);

	    	if (noNet==true){
	    		NET_CONNECTION =  false;
				Log.d(TAG, "ConnectionBroadcastReceiver connection lost");
        		if (dhelp != null) {
        		shutdownAll();
        		}
	    	} 
	    	else{
    			// Repeated connected broadcasts do nothing while NET_CONNECTION is already true,
    			// so a change of network without an intermediate loss does not restart.
    			if (NET_CONNECTION == false){
	    			Log.d(TAG, "ConnectionBroadcastReceiver connection regain");
	    			NET_CONNECTION = true;
	    			
	    			if (dhelp != null) {
	        	    	doRestart();
	        	    }
	    		}	    
	    	}			
		}
		
	} //end in class receiver
	       

   // *****************
   public void receive(String adress){
	   // Starts one listener thread per address unless a live, uninterrupted one is registered; an
	   // empty address is only logged, and the method goes on.
	   if (adress==null || adress.length()==0){
		   Log.e(TAG,TAG+" receive: cannot start listener on empty address!");
	   }

		if (listeners==null) listeners = new ConcurrentHashMap<String, Thread>();
		Thread exisitingListener=listeners.get(adress);
		if (exisitingListener!=null && exisitingListener.isAlive() && !exisitingListener.isInterrupted()){
			Log.e(TAG,TAG+"receive: on "+adress+" there is already a listener running. NOOP");
			return;
		}
		// Loops until interrupted or until 1000 failures in a row: polls available() every 100 ms
		// while active, then reads up to 9100 chars, splits them into frames and passes each frame
		// to the message handler and to a tcpreceive broadcast.
		Thread listener	= new Thread(){
			
			@Override
			public void run() {
				if (Looper.myLooper()==Looper.getMainLooper()){
					Log.e(TAG,TAG +" this fuck is fucking running on the UI! TERMINATE");
				}
				
				if (isDebugOn) Log.d(TAG,TAG +"start listening on "+adress);
				int noinputcounter=0;  
				boolean terminateRcvLoop=false;
				// noinputcounter resets on every successful read, so only 1000 consecutive
				// failures end the listener.
				while (terminateRcvLoop==false && !Thread.currentThread().isInterrupted() && (noinputcounter<1000)) {
					try {
						BufferedReader br = connections.get(adress).inputReader; //hat potential null
						try{
							long avail=0;
							// Polling available() instead of blocking in read lets the loop notice
							// interrupts and the active flag; once active is false, polling stops
							// and read blocks instead.
							while ((!terminateRcvLoop) && (!Thread.currentThread().isInterrupted()) &&  connections.get(adress).getSocket().getInputStream().available()==0 && active ){
								avail++;
								Thread.sleep(100);
								if (isDebugOn){
								if (avail % 100 ==0 ) { //alle 10 Sek
									Log.d(TAG,TAG +" listener "+ toString()+" with reader "+br.toString()+" on "+adress+" running with stream.available = 0 ...");
									if (listeners!=null){
										Thread amI= listeners.get(adress);
										// In debug mode, a listener that is no longer the
										// registered one for its address exits.
										if (amI!=null && !amI.equals(Thread.currentThread())) {
					                         	Log.e(TAG,TAG +" listener "+ toString()+" terminating because another listener is active for "+adress);
					                          return;
										}else{
											if (Looper.myLooper()==Looper.getMainLooper()) Log.e(TAG,TAG +" this fuck is fucking running on the UI!");
										}
									}
								}
								}
							}
						} catch( InterruptedException itx ){
							// Restoring the interrupt flag keeps the interrupted state visible
							// before the thread returns.
							Log.d(TAG,TAG+" listener for "+adress+" is interrupting");
							Thread.currentThread().interrupt();
							return;
						} catch( Exception ex1 ){
			                noinputcounter++;
							ex1.printStackTrace();
						} 
						
						int bytesRead=0;
						char[] buffer = new char[9100];   
						try{
							bytesRead = br.read(buffer,0,9100); 
						}catch(IOException iox){
			                noinputcounter++;
							iox.printStackTrace();
							Log.e(TAG,TAG + " listener: IOexception on br.read");
							Log.e(TAG,TAG +((iox.getLocalizedMessage()==null) ? "" : iox.getLocalizedMessage()));  
							continue;
						}
						// A result below 1, including -1 at end of stream, is skipped without
						// counting as a failure.
						if (bytesRead < 1) continue;
						else noinputcounter=0; //irgendwas kam herein
						
						// Unlike mainChecker, START_ALL is broadcast here unless position control
						// runs and the gate package is installed with its service running, and
						// this is checked on every received chunk.
						boolean positionControlRunning = getIsPositionControllerRunning();
						boolean pogateok = getIsPIGateInstalled() && getPIGateAppServiceRunning();
						if (positionControlRunning && pogateok) {
							Log.d(TAG,TAG +" Listener: PositionControl and PIGateAppS running OK!");
						}
						else
						{
							Log.d(TAG,TAG +" Listener: PositionControl or PIGateAppS NOT RUNNING! Broadcasting start_all!");
							Intent mIntent = new Intent();
							mIntent.setAction("com.dalvolio.oner.lifa.START_ALL");
							mIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
							sendBroadcast(mIntent);
						}
						
						String msg_tot = new String(buffer, 0 ,bytesRead);
						
						//eine TCP Nachricht kann mehrere Kommandos enthalten, getrennt durch *XX\r\n
						String[] sFrames = msg_tot.split("\\*[0-9A-F]{2}\r\n");
						if (isDebugOn) Log.d(TAG,TAG +"receive: "+msg_tot.trim()+" from: "+adress+" PiGate l\u00c3\u00a4uft? "+positionControlRunning);
						int outMessageId=-1;
						int plugin_id=-1;
						// The id and plugin id of the tracked send are attached to every frame, so
						// replies are matched to whatever is currently repeating on the address,
						// or to -1 when nothing is tracked.
						SendObject curSend = currentSending.get(adress);
						if (curSend!=null){
							outMessageId=curSend.id;
							plugin_id=curSend.plugin_id;
							if (isDebugOn) Log.d(TAG,TAG +" receiving.. currently sending on "+adress+" id = "+curSend.id+" msg: "+curSend.toSend);
						}
						else{
						Log.d(TAG,TAG + " receiving.. while not sending something (other than ping)");
						}
				        
						Log.d(TAG,TAG +" tcp receive: number of commands in msg = "+sFrames.length);
			            for (int i=0; i<sFrames.length; i++){
			            	String msg;
			            	msg = sFrames[i].trim();
			            	Log.d(TAG,TAG +" tcp receive: msg = "+msg);
			        		Log.d(TAG,TAG +"tcp receive: address: "+adress);
			        		Log.d(TAG,TAG +"tcp receive: ID: "+outMessageId);
				        	try{
				        		// Handler errors are logged, and the broadcast for the frame still
				        		// goes out.
				        		getMsgHandler().handleReceive(msg,adress,outMessageId);
				        	}catch(Exception e){
				        		Log.e(TAG,TAG +" error on sending received message to GpsGateMessageHandler: "+e.getClass().getSimpleName());
				        		e.printStackTrace();
				        	}
				            Intent send = new Intent();
				            
				            send.setAction("com.dalvolio.oner.lifa.tcpreceive");
				            send.putExtra("comes", msg);
				            send.putExtra("address",adress);
				            send.putExtra("outMessageId",outMessageId);
				            if (plugin_id>=0) send.putExtra("outMessagePlugin", plugin_id);
				            sendBroadcast(send);
							if (isDebugOn) Log.d(TAG,TAG +" broadcast id= "+outMessageId+"  comes = "+msg);
			            	
			            	// Pauses 150 ms between frames, spacing out their broadcasts.
			            	Thread.sleep(150);
			            }
			            // Only input on the gate address updates w4f_last_gate_incoming, which
			            // drives the silence restart in mainChecker and the ping delay.
			            if (adress.equals(gateConnection)){
			                try{
			                	dhelp.setLongSetting("w4f_last_gate_incoming", new Date().getTime());
			                }catch(Exception badconn){
			                	reBindDb();
			                }
			            }
						if (isDebugOn) Log.d(TAG,TAG +"receiver after broadcast..");
					}catch(Exception e){
		                noinputcounter++;
						Log.e(TAG,TAG +" listener exception: "+e.getMessage());
			            e.printStackTrace();
					}
					
				} //end while
				if (noinputcounter>=1000){
					Log.e(TAG,TAG +" listener "+toString()+" produced 1000 errors and is terminating");
				}
				else Log.e(TAG,TAG +" listener "+toString()+" is interrupting.");
			}// end run
		}; //end thread listener

		// The thread starts before it is put into the map, so for a moment the map may still hold
		// the previous entry.
		listener.start();
		listeners.put(adress, listener);
		Log.d(TAG, TAG + " listener is now put to Map.");
	  return;
	}//end function run receive()
   
   
    /**
     * True only when an active network exists and is both available and connected, in which case
     * its type name is stored in conManName.
     */
    public boolean checkInternetConnectionTo(){
    	ConnectivityManager connectivityManager 
        = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	if (connectivityManager.getActiveNetworkInfo() !=null && connectivityManager.getActiveNetworkInfo().isAvailable()
       	&& connectivityManager.getActiveNetworkInfo().isConnected()) {
    		conManName = connectivityManager.getActiveNetworkInfo().getTypeName();
    		return true;
    	}else{
    		Log.e(TAG,TAG +" ConnectivityManager : No Connection!");
    		return false;
    	}
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG,TAG +" onBind: "+intent.getPackage());
		// Every bind returns the same COMMU binder.
		return binder;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, TAG + " onConfigurationChanged");
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.d(TAG, TAG + " onLowMemory");
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		Log.d(TAG,TAG +" onRebind");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		Log.d(TAG, TAG + " onUnbind: "+intent.getPackage());
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

}
