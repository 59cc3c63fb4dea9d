/*
 * Parses lines received from the gate server and reacts to each kind. It removes acknowledged
 * entries from the outgoing to_send queue, queues reply commands, stores settings and broadcasts
 * Intents to other app components. handleReceive is the entry point, and computeMessage forwards
 * to it. It checks for a **CS or **CSI ending first, then for the $FRRET, $FRERR, $FRCMD, $SMS and
 * $W4CMD prefixes. The Context and db_service are static, so all instances share them, and the
 * latest constructor call or destroy() changes them for every instance. Replies are queued through
 * insertToSend and followed by the listener's signalNewMessage.
 */
package com.dalvolio.oner.lifa.services;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.dalvolio.oner.lifa.LiFa;
import com.dalvolio.oner.lifa.R;
import com.dalvolio.oner.lifa.plugin.DB;
import com.dalvolio.oner.lifa.plugin.HelperFunctions;
import com.dalvolio.oner.lifa.plugin.SendObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;

/**
 * This class handles incoming server messages and deletes last send out messages. TelephonyManager to get the
 * IMEI.
 */
public class GpsGateMessageHandler {

    private final String TAG = "GateMsgReceiveHandler ";

    /**
     * Static, so the value read from settings by the newest constructor call controls the extra
     * debug logging of every instance; if that read throws, the previous value (initially true)
     * stays.
     */
    private static boolean isDebugOn = true;
    private String comes = "";
    private String address = "";
    /**
     * Shared by all instances and read by the sendShutdown thread only when it runs; the
     * constructor sets it and destroy() clears it.
     */
    private static Context cntxt = null;
    /**
     * Public and static: the latest constructor call replaces it for all instances, and
     * handleReceive throws once destroy() has set it to null.
     */
    public static DB db_service = null;
    private static Timer chatWiedervorlage = null;

    /**
     * Intent action used both to tell chat receivers that the gate got a chat text and to deliver
     * the text of an incoming $SMS line.
     */
    public static final String CHAT_INTENT_FILTER = "com.dalvolio.oner.lifa.gate.chatmsg";
    private final String SEND = "com.dalvolio.oner.lifa.commu.gate.SEND";

    /**
     * Read once in the constructor and embedded in every FRRET, FRERR and FRCMD line this class
     * queues.
     */
    private String IMEI = null;
    private HandleChatIncoming chatIncoming = null;

    WindowManager wm = null;

    /**
     * Gets signalNewMessage after a reply is queued and signalAnswered after an outgoing message
     * was acknowledged or rejected.
     */
    private ConnectionServiceSignalListener m_listener;

    /**
     * Create the GateMessageHandler with a running Context, database and a ConnectionServiceSignalListener.
     *
     * @param con      context
     * @param db_serv  database
     * @param listener connection service listener
     */
    public GpsGateMessageHandler(Context con, DB db_serv, ConnectionServiceSignalListener listener) {

        Log.d(TAG, "GateMsgReceiveHandler Constructor con: " + con + " db: " + db_serv + " listener: " + listener);

        // Each argument is checked and stored right after its own check, so a null later argument
        // throws after the earlier static fields have already been replaced.
        if (con == null) {
            Log.e(TAG, "GateMsgReceiveHandler  called with context null!");
            throw new IllegalArgumentException("con must not be set to null. You need to provide context!");
        }
        cntxt = con;

        if (db_serv == null) {
            Log.e(TAG, "GateMsgReceiveHandler  called with db_serv null!");
            throw new IllegalArgumentException("db_serv must not be set to null. You need to provide database!");
        }
        db_service = db_serv;

        if (listener == null) {
            Log.e(TAG, "GateMsgReceiveHandler  called with listener null!");
            throw new IllegalArgumentException("listener must not be set to null. You need to provide the listener!");
        }
        m_listener = listener;

        // Debug logging turns on when either setting is true; the non-short-circuit | reads both
        // settings.
        try {
            isDebugOn = db_service.getBoolSetting("w4n_debug_all", false) | db_service.getBoolSetting("gate_debug_gate", false);
            Log.d(TAG, "GateMsgReceiveHandler  isDebugOn? " + isDebugOn);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Any failure to get the device id, such as a SecurityException without phone-state
        // permission or a null service, surfaces as IllegalArgumentException after all fields are
        // already set.
        try {
            TelephonyManager tm = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
            IMEI = tm.getDeviceId();
        } catch (Throwable ex) {
            throw new IllegalArgumentException("unable to get telephonyservice (IMEI) from context! Context wrong?!");
        }
    }

    /**
     * Forwards unchanged to handleReceive, so it throws IllegalStateException under the same rule
     * when db_service is null.
     */
    public void computeMessage(String comes, String address, int lastSendID) {

        this.handleReceive(comes, address,lastSendID);

    }

    /**
     * Delete a command from to_send table if you do not have the id of it. If multiple commands match the criteria,
     * there will not be any messages deleted.
     *
     * @param command the pattern of the command, for example %W4FOCC%
     * @param destination the destination address
     * @return if a message was found and deleted
     */
    private boolean tryDeleteByContains(String command, String destination) {

        // Map from to_send row id to a Boolean flag, as returned by getToSendByContains; a
        // RemoteException leaves it null and the method then returns false.
        HashMap<Integer, Boolean> toSendRows = null;
        try {
            toSendRows = (HashMap) db_service.getToSendByContains(command, destination);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // test if multiple entries found with that command. If this happens, this function does not make much sense and
        // is prone to errors! Find a solution with exact _id of the command to delete!
        if (toSendRows == null || toSendRows.size() == 0) return false;
        else if (toSendRows.size() == 1) {
            // Exactly one match is deleted whatever its flag says; the result is true unless the
            // delete call throws.
            Iterator<Integer> it = toSendRows.keySet().iterator();
            try {
                db_service.deleteFromSendById(it.next());
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        } else {
            // toSendRows.size() > 1 !!
            int numberOfDeletableMessages = 0;
            // With several matches, rows whose flag is true are counted, and a delete happens only
            // when exactly one is. Example: {5=false, 7=true, 9=false} deletes row 7; {5=true,
            // 7=true} counts 2, logs an error and deletes nothing.
            for (Integer id : toSendRows.keySet()) {
                if (toSendRows.get(id)) numberOfDeletableMessages++;
            }
            if (numberOfDeletableMessages != 1) {
                Log.e(TAG, "GateMsgReceiveHandler  ERROR: es gibt" + numberOfDeletableMessages + " Nachrichten fuer die die send_flag gesetzt ist! Es darf nur 0 oder 1 sein!!");
                return false;
            } else {
                // Deletes the single flagged row and returns true; if that delete throws, the loop
                // finds no other flagged row and the method falls through to false.
                for (Integer id : toSendRows.keySet()) {
                    if (toSendRows.get(id)) {
                        try {
                            db_service.deleteFromSendById(id);
                            Log.d(TAG, "GateMsgReceiveHandler  tryDeleteByContains deleting to_send id=" + id);
                            return true;
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Returns the third comma-separated field, cut at its first '*'. Example: "$FRRET,X,_Ping*4A"
     * gives "_Ping". With fewer than three fields the result is null; String.split drops trailing
     * empty fields, so "a,b," also gives null. A '*' at index 0 is not cut, so "*4A" comes back
     * whole.
     */
    private String getCommandFromString(String s) {
        String[] comma = s.split(",");
        if (comma.length < 3) return null;
        else {
            int index4 = comma[2].indexOf("*");
            if (index4 > 0) {
                return comma[2].substring(0, index4);
            } else {
                return comma[2];
            }
        }
    }

    /**
     * This function is only called if the last message sent out was a chat quick button message.
     * It calculates an indicator for the home fragment to show red/green exclamation mark (home screen).
     */
    private void chatResponseHomeQuickButtons(boolean has_error) {
        // A stored value below 0 (the -1 default, or the value left after a failed read) leaves
        // the setting unchanged and sends no broadcast.
        int oldBtn = -1;
        try {
            oldBtn = db_service.getIntSetting("w4n_home_last_quickchat_btn", -1);
        } catch (Exception ex) {
            Log.e(TAG, "GateMsgReceiveHandler  chatResponseHomeQuickButtons error loading w4n_home_last_quickchat_btn to alter it: " + ex.getClass().getSimpleName());
            ex.printStackTrace();
        }
        if (oldBtn >= 0) {
            // Values below 100 move up by 100, and an error adds another 100 unless the stored
            // value is already 200 or more. Examples: 3 becomes 103 on success and 203 on error;
            // 150 becomes 250 on error; 205 stays 205.
            int newBtn = oldBtn;
            // quick chat should be in 100+
            if (oldBtn < 100) newBtn = oldBtn + 100;
            try {
                if (has_error) {
                    // if message sent out had set done already (200+) then keep it
                    if (oldBtn < 200) newBtn += 100;
                }
                // A failed save is only logged; the broadcast below still carries the new value.
                try {
                    db_service.setIntSetting("w4n_home_last_quickchat_btn", newBtn);
                } catch (Throwable ex) {
                    Log.d(TAG, "GateMsgReceiveHandler  chatResponseHomeQuickButtons error saving w4n_home_last_quickchat_btn: " + ex.getClass().getSimpleName());
                    ex.printStackTrace();
                }
                // Receivers of the quickanswer action get the new value under the same key as the
                // setting.
                if (cntxt != null) {
                    Log.d(TAG, "GateMsgReceiveHandler  broadcasting com.dalvolio.oner.lifa.home.quickanswer");
                    Intent intentReset = new Intent("com.dalvolio.oner.lifa.home.quickanswer");
                    intentReset.putExtra("w4n_home_last_quickchat_btn", newBtn);
                    cntxt.sendBroadcast(intentReset);
                } else {
                    Log.d(TAG, "GateMsgReceiveHandler  chatResponseHomeQuickButtons error sending broadcast to homefragment: context is null!");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Creates the chat handler on first use and reuses it afterwards. It stays null while cntxt or
     * db_service is null, so callers must check the result.
     */
    public HandleChatIncoming getChatHandler() {
        if (chatIncoming == null) {
            if (cntxt != null && db_service != null) {
                chatIncoming = new HandleChatIncoming(cntxt, db_service, m_listener);
            }
        }
        return chatIncoming;
    }

    /**
     * Only a null db_service throws. A null line is logged and ignored. Any Exception inside the
     * dispatch is caught and printed, so handling of that line simply stops where it failed.
     */
    public void handleReceive(String comes, String address,int lastSendID) throws IllegalStateException {

        Log.w(TAG, "GateMsgReceiveHandler " + "handleReceive comes: " + comes + " address: " + address + " lastSendID: " + lastSendID);

        if (db_service == null) {
            throw new IllegalStateException("db service shared is null, make new GpsGateMessageHandler!");
        }
        if (comes == null) {
            Log.e(TAG, "GateMsgReceiveHandler  handleReceive: empty msg error. Msg is ignored.");
            return;
        }


        try {
            String command = getCommandFromString(comes);
            if (isDebugOn) {
                Log.d(TAG, "GateMsgReceiveHandler " + "tcp receive: comes in MsgHandler = " + comes + " command is: " + (command == null ? "null" : command) + " id=" + lastSendID);
            }

            // Lines without a third field get an empty command. It matches none of the named
            // command checks below and makes $FRCMD skip its reply.
            if (command == null) command = "";


            // The chat ending is tested before any prefix, so a line ending in **CS or **CSI goes
            // to the chat handler whatever it starts with.
            if (comes.endsWith("**CS") || comes.endsWith("**CSI")) {
                HandleChatIncoming ch = getChatHandler();
                if (ch != null) ch.handleReceive(comes);
                else
                    Log.e(TAG, "GateMsgReceiveHandler  onReceive chat text: chat handler could not be initalized! (null)");
            } else {
                if (comes.startsWith("$FRRET")) {
                    // means message was received by the gate
                    //  ------------------------------------------------------------------------------------------
                    Intent lurIntent = new Intent("com.dalvolio.service.driver.LurIntent");
                    // Every $FRRET first sets the connection state to tcp_on, both in the stored
                    // setting and in a broadcast to live receivers.
                    lurIntent.putExtra("driver_lur", "tcp_on");
                    db_service.setStringSetting("home_lur_connection_state", "tcp_on");
                    cntxt.sendBroadcast(lurIntent);
                    //  ------------------------------------------------------------------------------------------

                    if (command.equals("_Ping")) {
                        // nothing to delete for ping
                        if (isDebugOn)
                            Log.d(TAG, "GateMsgReceiveHandler  " + "handle Receive: message was Ping, no DB delete.");
                    } else {
                        if (isDebugOn)
                            Log.d(TAG, "GateMsgReceiveHandler  " + "not _Ping. Try delete in db.. cmd = " + command + " id = " + lastSendID);
                        // The queued entry is first looked up by the id of the last sent message.
                        // A negative id skips the lookup. A missing row or missing text falls back
                        // to matching by command text for this address.
                        SendObject s = null;
                        if (lastSendID >= 0) s = db_service.getToSendById(lastSendID);
                        if (s == null || s.toSend == null) {
                            // could not find message in db
                            if (tryDeleteByContains("%" + command + "%", address)) {
                                if (isDebugOn)
                                    Log.d(TAG, "FRRET for cmd " + command + ". Message deleted from to_send.");
                            } else {
                                Log.d(TAG, "FRRET for cmd " + command + ". Message not found or multiple messages found. Message will stay in DB for another sending");
                            }
                        } else {

                            // Quick-button texts are stored joined by '~', and
                            // chatResponseHomeQuickButtons(false) runs once if the sent text
                            // contains any of them. An empty setting splits into one empty string,
                            // which every text contains, so the update then runs; it changes
                            // something only when a value of 0 or more is stored.
                            String xString = db_service.getStringSetting("w4n_home_buttons_text", "");
                            String buttonsText[] = xString.split("~");
                            int tmpBLen = buttonsText.length;
                            if (tmpBLen > 0) {
                                for (int xx = 0; xx < tmpBLen; xx++) {
                                    if (s.toSend.contains(buttonsText[xx])) {
                                        // was chat quick button
                                        this.chatResponseHomeQuickButtons(false);
                                        break;
                                    }
                                }
                            } // eo check chatvariables
                            // The stored message is parsed with the same third-field rule as the
                            // received line, so both commands are comparable.
                            String cmdOfOldMessage = getCommandFromString(s.toSend);
                            if (isDebugOn)
                                Log.d(TAG, "GateMsgReceiveHandler " + "last send was: " + cmdOfOldMessage);
                            // The entry with lastSendID is deleted only when its own command
                            // matches the acknowledged one. Otherwise the matching entry is
                            // searched by command text, and the entry with lastSendID stays
                            // queued.
                            if (command.equals(cmdOfOldMessage)) {
                                // id correct in DB
                                if (isDebugOn)
                                    Log.d(TAG, "GateMsgReceiveHandler " + " deleting to_send _id = " + lastSendID);
                                db_service.deleteFromSendById(lastSendID);

                            } else {
                                if (tryDeleteByContains("%" + command + "%", address)) {
                                    Log.d(TAG, "GateMsgReceiveHandler " + "FRRET for cmd " + command + ". Message deleted from to_send. Id was: " + lastSendID);
                                } else {
                                    Log.e(TAG, "GateMsgReceiveHandler " + "FRRET for cmd " + command + ". Message not found or multiple messages found. Message will stay in DB for another sending");
                                }
                            }
                        } // end else (message of last id found)
                    } // end else not _Ping

                    if (isDebugOn)
                        Log.d(TAG, "GateMsgReceiveHandler  signalAnsered(" + address + ") m_listener: " + m_listener);
                    // Called for every $FRRET, _Ping included, after the queue cleanup.
                    m_listener.signalAnswered(address);
                    // An acknowledged _ReceiveChatText is also reported to chat receivers with
                    // chat_received_by_gate set to true.
                    if (command.equals("_ReceiveChatText")) {
                        if (isDebugOn)
                            Log.d(TAG, "GateMsgReceiveHandler " + " start chatResponseAck()..");
                        Intent chatIn = new Intent(CHAT_INTENT_FILTER);
                        chatIn.putExtra("chat_received_by_gate", true);
                        cntxt.sendBroadcast(chatIn);
                    }
                } else if (comes.startsWith("$FRERR")) {

                    // This error is skipped outright: the queued entry stays for another attempt
                    // and signalAnswered is not called.
                    if (comes.contains("RoundTrip is denied database access")) {
                        Log.d(TAG, "GateMsgReceiveHandler  " + "FRERR roundtrip is denied database access error is ignored, message will be send again");
                    } else {
                        Log.d(TAG, "GateMsgReceiveHandler  " + "FRERR detected probably by messageID = " + lastSendID);
                        // on FRERR the message with the last send id is deleted
                        SendObject s = null;

                        // With a negative id nothing is looked up or deleted, but signalAnswered
                        // still follows below.
                        if (lastSendID >= 0) {
                            try {
                                s = db_service.getToSendById(lastSendID);

                            } catch (Exception ex) {
                                Log.e(TAG, "GateMsgReceiveHandler " + " db_service Exception");
                            }

                            // test for quick chat buttons
                            if (command.contains("ReceiveChatText")
                                    || (s != null && s.toSend != null && s.toSend.contains("ReceiveChatText"))) {
                                // A rejected chat message is recognised by the error's own command
                                // or by the stored text. It shows the msg_frerr toast and marks
                                // the quick-button value as failed.
                                Log.d(TAG, "GateMsgReceiveHandler " + " is quick chat! Error to Home...");

                                /* display error message as toast */
                                Toast msgErr = Toast.makeText(cntxt, cntxt.getResources().getString(R.string.msg_frerr), Toast.LENGTH_LONG);
                                msgErr.show();

                                this.chatResponseHomeQuickButtons(true);
                            }

                            try {
                                Log.w(TAG, "GateMsgReceiveHandler " + " FRERR and is deleted from db: " + s);
                                Log.w(TAG, "GateMsgReceiveHandler " + " message caused FRERR and is deleted from db: " + s);

                                // Unlike $FRRET, an error deletes the entry by id without
                                // comparing commands, so the rejected message is not sent again; a
                                // failed delete is only logged.
                                if (lastSendID != -1) db_service.deleteFromSendById(lastSendID);
                            } catch (Exception ex) {
                                Log.e(TAG, "GateMsgReceiveHandler " + " exception on deleteFromSendById id=" + lastSendID);
                            }
                        }
                        // Reached for any $FRERR other than the database-access one, whether or
                        // not an id was given.
                        m_listener.signalAnswered(address);
                    }

                } else if (comes.startsWith("$FRCMD")) {
                    // means gate is waiting for an answer
                    String split[] = comes.split(",");
                    // Every $FRCMD with a non-empty command other than SDT gets an FRRET reply
                    // naming the same command, W4FRD and SOS_DONE included. Example: command W4FRD
                    // queues the finished form of "FRRET,<IMEI>,W4FRD".
                    if (command != null && command.length() > 0 && !command.equals("SDT")) {
                        String ack_back = "FRRET," + IMEI + "," + command;
                        ack_back = HelperFunctions.finishGateCmd(ack_back);
                        db_service.insertToSend(ack_back, 0, 2, 1, 0, address);

                        m_listener.signalNewMessage(address);
                    }


                    if (command.equals("W4FRD")) {
                        // start download
                        // W4FRD is responsible for making W4FOCC delete in to_send
                        SendObject s = null;
                        // W4FRD also removes a queued W4FOCC. The entry with lastSendID is deleted
                        // when its command is W4FOCC; otherwise a W4FOCC entry for this address is
                        // searched by text under the tryDeleteByContains rules.
                        if (lastSendID >= 0) s = db_service.getToSendById(lastSendID);
                        if (s == null || s.toSend == null) {
                            // could not find message in db
                            if (tryDeleteByContains("%W4FOCC%", address)) {
                                Log.d(TAG, "GateMsgReceiveHandler " + "W4FRD is like FRRET for cmd W4FOCC. W4FOCC found and Message deleted from to_send.");
                            } else {
                                Log.d(TAG, "GateMsgReceiveHandler " + "W4FRD is like FRRET for cmd W4FOCC.  W4FOCC NOT found or multiple messages found. Message will stay in DB for another sending");
                            }
                        } else {
                            // test if last cmd is really w4focc, if not try to delete entry with that cmd
                            String cmdOfOldMessage = getCommandFromString(s.toSend);
                            if (cmdOfOldMessage.equals("W4FOCC")) {
                                // id correct in DB
                                db_service.deleteFromSendById(lastSendID);
                            } else {
                                if (tryDeleteByContains("%W4FOCC%", address)) {
                                    Log.d(TAG, "GateMsgReceiveHandler " + "W4FRD is like FRRET for cmd W4FOCC. W4FOCC found and Message deleted from to_send.");
                                } else {
                                    Log.d(TAG, "GateMsgReceiveHandler " + "W4FRD is like FRRET for cmd W4FOCC.  W4FOCC NOT found or multiple messages found. Message will stay in DB for another sending");
                                }
                            }
                        }
                        m_listener.signalAnswered(address);


                        // The raw line goes out in the comes extra of the remotedownload
                        // broadcast, after the queue cleanup and signalAnswered.
                        Intent iii = new Intent();
                        iii.setAction("com.dalvolio.itsab.remotedownload");
                        iii.putExtra("comes", comes);
                        cntxt.sendBroadcast(iii);

                    } else {
                        // test for SDT message
                        if (command.equals("SDT")) {
                            Log.d(TAG, "GateMsgReceiveHandler " + " onReceive SDT.. should display in HomeFragment..");
                            // Broadcast to HomeFragment here!!
                            // field 4 is a unix timestamp, fields 5 to 9 are seconds shown as hh:mm

                            String[] in = split;
                            String res = "";
                            // Field 4 holds Unix seconds. They are multiplied by 1000 for Date and
                            // formatted as dd.MM.yyyy HH:mm in the device locale and time zone.
                            SimpleDateFormat curFormater = new SimpleDateFormat("dd.MM.yyyy HH:mm",Locale.getDefault());
                            // Convert UNIX seconds to string:
                            res = curFormater.format(new Date(Long.parseLong(in[4]) * 1000));

                            // Lines with fewer than ten fields stop here with no broadcast and
                            // nothing saved.
                            if (in == null || in.length < 10) {
                                Log.d(TAG, "GateMsgReceiveHandler  SDT. In hat weniger als 10 Teile. Abbruch.");
                                return;
                            }
                            // Fields 5 to 8, and field 9 cut at its '*', are each turned into
                            // hh:mm by secToStd and appended comma-separated. Example: "3725" and
                            // "-90" become "01:02" and "-00:01", giving "<date>,01:02,-00:01,...".
                            res = res + "," + secToStd(in[5]) + "," + secToStd(in[6]) + "," + secToStd(in[7]) + "," + secToStd(in[8]) + ",";
                            // A non-numeric field makes parseInt in secToStd throw; the outer
                            // catch then ends handling before the broadcast and the save.
                            int k = in[9].indexOf("*");
                            if (k > 0) {
                                res = res + secToStd(in[9].substring(0, k));
                            } else {
                                res = res + secToStd(in[9]);
                            }

                            // The LurIntent action that carries tcp_on after a $FRRET here carries
                            // the formatted display string. The string is also stored, together
                            // with the current time in milliseconds.
                            Intent lurIntentLast = new Intent("com.dalvolio.service.driver.LurIntent");
                            lurIntentLast.putExtra("driver_lur", res);
                            cntxt.sendBroadcast(lurIntentLast);
                            Log.d(TAG, "GateMsgReceiveHandler " + " SDT is now broadcasted to StartupFragment(Home) driver_lur=" + res);
                            try {

                                db_service.setStringSetting("home_lur_display_string", res);
                                // save time of the last received SDT
                                db_service.setLongSetting("cangine_last_server_dart", new Date().getTime());

                            } catch (RemoteException ex) {
                                ex.printStackTrace();
                            }
                        } else if (command.equals("SOS_DONE")) {
                            // Queues a new W4FSOS command stamped with the current Unix time in
                            // seconds. Insert and signal failures are caught separately, so a
                            // failed insert still tries to wake the listener.
                            String cmd = "FRCMD," + IMEI + ",W4FSOS,," + (System.currentTimeMillis() / 1000) + ",-1";
                            cmd = HelperFunctions.finishGateCmd(cmd);
                            try {
                                db_service.insertToSend(cmd, 0, 2, 0, 0, address);

                            } catch (Throwable ex) {
                                Log.e(TAG, "GateMsgReceiveHandler  SOS ERROR inserting into DB: " + ex.getClass().getSimpleName());
                                ex.printStackTrace();
                            }

                            try {
                                m_listener.signalNewMessage(address);
                            } catch (Throwable ex) {
                                Log.e(TAG, "GateMsgReceiveHandler  SOS ERROR alarming connectionservice. should be send with maximal 1min delay! Error=" + ex.getClass().getSimpleName());
                                ex.printStackTrace();
                            }

                        }
                    }

                } else if (comes.startsWith("$SMS")) {
                    // Epoch milliseconds do not depend on the calendar's time zone, so the stored
                    // time equals the current time in milliseconds.
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    cal.clear();
                    Date currentTime = new Date();
                    cal.setTime(currentTime);
                    // The text is stored and broadcast without its leading '$'; for example
                    // "$SMS,..." becomes "SMS,...".
                    db_service.insertMsgIn("msg_in", comes.substring(1), "", cal.getTimeInMillis(), "no", 0);

                    Intent chat = new Intent();
                    chat.setAction(CHAT_INTENT_FILTER);
                    // substring(1) removes the $ from SMS
                    chat.putExtra("chat_msg", comes.substring(1));
                    cntxt.sendBroadcast(chat);

                } else if (comes.toUpperCase().startsWith("$W4CMD")) {

                    // The $W4CMD prefix is matched case-insensitively. Field 1 selects the action
                    // (K..., FTP, GETSET, SETSET), also case-insensitively, and any other value
                    // gets no reply.
                    String[] szParts = comes.split(",");
                    String messageFromWTD = "";
                    // Both possible replies are built up front with the IMEI; here the line ends
                    // in \r\n before finishGateCmd, unlike the $FRCMD reply.
                    String errorback = HelperFunctions.finishGateCmd("FRERR," + IMEI + ",_Set\r\n");

                    // A line with no field 1 is answered with the error line and handling stops.
                    if (szParts.length < 2) {
                        Log.e(TAG, "GateMsgReceiveHandler  $W4CMD command error: not enough arguments");
                        db_service.insertToSend(errorback, 0, 2, 1, 0, address);
                        m_listener.signalNewMessage(address);
                        return;
                    }

                    messageFromWTD = szParts[1];

                    //send the back message
                    String ack_back = "FRRET," + IMEI + ",_Set\r\n";
                    ack_back = HelperFunctions.finishGateCmd(ack_back);

                    // Any value starting with K opens the kiosk activity. Exactly K adds
                    // GateUnlock, exactly KPS adds allow_playstore, and anything else, KUL
                    // included, adds no extra. The ack is queued only after startActivity returns;
                    // the error line is queued if it throws or if cntxt is null.
                    if (messageFromWTD.toUpperCase().startsWith("K")) {
                        // means K (lock) or KPS (unlock but stay) or KUL (unlock and leave)
                        try {

                            Intent intent = new Intent();
                            intent.setClassName("com.dalvolio.oner.lifa.security.kiosk", "com.dalvolio.oner.lifa.security.kiosk.Kiosk");
                            // Starting an activity from a Context that is not an Activity requires
                            // FLAG_ACTIVITY_NEW_TASK, or Android throws.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            if (messageFromWTD.toUpperCase().equals("K")) intent.putExtra("GateUnlock", true);
                            if (messageFromWTD.toUpperCase().equals("KPS"))
                                intent.putExtra("allow_playstore", true);
                            // KUL: no extra needed

                            if (cntxt != null) {
                                try {
                                    cntxt.startActivity(intent);
                                    Log.d(TAG, "GateMsgReceiveHandler  unlocking Kiosk!");
                                    db_service.insertToSend(ack_back, 0, 2, 1, 0, address);
                                    m_listener.signalNewMessage(address);
                                } catch (Throwable ex) {
                                    db_service.insertToSend(errorback, 0, 2, 1, 0, address);
                                    m_listener.signalNewMessage(address);
                                }
                            } else {
                                Log.d(TAG, "GateMsgReceiveHandler  no context so send cmd to kiosk");
                                db_service.insertToSend(errorback, 0, 2, 1, 0, address);
                                m_listener.signalNewMessage(address);
                            }

                        } catch (Exception e) {
                            Log.e(TAG, "GateMsgReceiveHandler  Exception in unlocking kiosk! msg: " + e.getMessage());
                            e.printStackTrace();
                        }

                    } else if (messageFromWTD.toUpperCase().startsWith("FTP")) {

                        //W4CMD,FTP
                        Log.d(TAG, "GateMsgReceiveHandler  FTP files waiting download, starting downloadservice");
                        // The flag is stored before the ack is queued. If either step throws, no
                        // ack goes out, but the DOWNLOAD broadcast below is still sent.
                        try {
                            db_service.setBoolSetting("w4f_ftp_docs_avail", true);
                            db_service.insertToSend(ack_back, 0, 2, 1, 0, address);
                            m_listener.signalNewMessage(address);
                        } catch (Exception ex) {
                            Log.e(TAG, "GateMsgReceiveHandler  W4CMD,FTP: could not set w4f_ftp_docs_avail to true!");
                            ex.printStackTrace();
                        }
                        Intent it = new Intent();
                        it.setAction("com.dalvolio.oner.lifa.service.DOWNLOAD");
                        cntxt.sendBroadcast(it);

                    } else if (messageFromWTD.toUpperCase().startsWith("GETSET")) {
                        // ask for the settings to be loaded again
                        Intent intentGetSettings = new Intent("com.dalvolio.oner.lifa.GET_SETTINGS");
                        // The ack only confirms that the GET_SETTINGS broadcast went out, not that
                        // any settings were loaded.
                        if (cntxt != null) {
                            try {
                                cntxt.sendBroadcast(intentGetSettings);
                                Log.e(TAG, "GateMsgReceiveHandler  try load settings from KMP..");
                                db_service.insertToSend(ack_back, 0, 2, 1, 0, address);
                                m_listener.signalNewMessage(address);
                            } catch (Throwable tt) {
                                Log.e(TAG, "GateMsgReceiveHandler  cannot send get settings broadcast: no context!");
                                db_service.insertToSend(errorback, 0, 2, 1, 0, address);
                                m_listener.signalNewMessage(address);
                            }
                        } else {
                            db_service.insertToSend(errorback, 0, 2, 1, 0, address);
                            m_listener.signalNewMessage(address);
                        }
                    } else if (messageFromWTD.toUpperCase().startsWith("SETSET")) {
                        // $W4CMD,SETSET,B,[SETTINGNAME],true  [optional ,*CHECKSUM]
                        //$W4CMD,SETSET,S,[SETTINGNAME],W4FWAITTIME*F3  [optional ,*CHECKSUM]
                        //$W4CMD,SETSET,I,[SETTINGNAME],3
                        //$W4CMD,SETSET,F,[SETTINGNAME],43.0
                        // other than string, integer, float, boolean is not in syntax.

                        // null means unknown value, else boolean value
                        Boolean b = null;

                        // Needs at least five fields: the $W4CMD token, SETSET, type, name and
                        // value. Further fields are ignored.
                        if (szParts.length < 5) {
                            Log.e(TAG, "GateMsgReceiveHandler  Set Setting command needs 3 parameters but has got less");
                            db_service.insertToSend(errorback, 0, 2, 1, 0, address);
                            m_listener.signalNewMessage(address);
                        } else {
                            // check if all params are either set or not empty
                            for (int i = 2; i < 5; i++) {
                                if (szParts[i] == null || szParts[i].length() == 0) {
                                    Log.e(TAG, "GateMsgReceiveHandler  W4CMD,SETSET: missing/empty parameters!");
                                    db_service.insertToSend(errorback, 0, 2, 1, 0, address);
                                    m_listener.signalNewMessage(address);
                                    return;
                                }
                            }

                            // The type must be a single character, compared case-insensitively
                            // with S, I, F and B.
                            if (szParts[2].length() != 1) {
                                db_service.insertToSend(errorback, 0, 2, 1, 0, address);
                                m_listener.signalNewMessage(address);
                            } else {
                                if (szParts[2].toUpperCase().equals("S")) {
                                    // valueType = string
                                    try {
                                        db_service.setStringSetting(szParts[3], szParts[4]);
                                        db_service.insertToSend(ack_back, 0, 2, 1, 0, address);
                                        m_listener.signalNewMessage(address);
                                        // Each successful set is acknowledged, the listener is
                                        // signalled, and then a full app restart runs through
                                        // sendShutdown.
                                        sendShutdown();
                                    } catch (Throwable tt) {
                                        Log.e(TAG, "GateMsgReceiveHandler  error on setting string setting: " + tt.getClass().getSimpleName());
                                        db_service.insertToSend(errorback, 0, 2, 1, 0, address);
                                        m_listener.signalNewMessage(address);
                                    }
                                } else if (szParts[2].toUpperCase().equals("I")) {
                                    try {
                                        // string for value will be replaced by int value
                                        int new_val_int = Integer.parseInt(szParts[4]);
                                        db_service.setIntSetting(szParts[3], new_val_int);
                                        db_service.insertToSend(ack_back, 0, 2, 1, 0, address);
                                        m_listener.signalNewMessage(address);
                                        sendShutdown();
                                    } catch (Throwable tt) {
                                        Log.e(TAG, "GateMsgReceiveHandler  error on setting integer setting: " + tt.getClass().getSimpleName());
                                        db_service.insertToSend(errorback, 0, 2, 1, 0, address);
                                        m_listener.signalNewMessage(address);
                                    }
                                } else if (szParts[2].toUpperCase().equals("F")) {
                                    try {
                                        // string for value will be replaced by float value
                                        float new_val_float = Float.parseFloat(szParts[4]);
                                        db_service.setFloatSetting(szParts[3], new_val_float);
                                        db_service.insertToSend(ack_back, 0, 2, 1, 0, address);
                                        m_listener.signalNewMessage(address);
                                        sendShutdown();
                                    } catch (Throwable tt) {
                                        Log.e(TAG, "GateMsgReceiveHandler  error on setting float setting: " + tt.getClass().getSimpleName());
                                        db_service.insertToSend(errorback, 0, 2, 1, 0, address);
                                        m_listener.signalNewMessage(address);
                                    }
                                } else if (szParts[2].toUpperCase().equals("B")) {
                                    // Accepted spellings are case-sensitive: 0, false, off and 1,
                                    // true, on. "TRUE" leaves b null and queues the error line.
                                    if (szParts[4].equals("0") || szParts[4].equals("false") || szParts[4].equals("off")) {
                                        b = false;
                                    }
                                    if (szParts[4].equals("1") || szParts[4].equals("true") || szParts[4].equals("on")) {
                                        b = true;
                                    }
                                    if (b == null) {
                                        Log.e(TAG, "GateMsgReceiveHandler  error on setting bool setting. Unknown value: " + szParts[4]);
                                        db_service.insertToSend(errorback, 0, 2, 1, 0, address);
                                        m_listener.signalNewMessage(address);
                                    } else {
                                        try {
                                            db_service.setBoolSetting(szParts[3], b);
                                            db_service.insertToSend(ack_back, 0, 2, 1, 0, address);
                                            m_listener.signalNewMessage(address);
                                            sendShutdown();
                                        } catch (Throwable tt) {
                                            Log.e(TAG, "GateMsgReceiveHandler  error on setting bool setting: " + tt.getClass().getSimpleName());
                                            db_service.insertToSend(errorback, 0, 2, 1, 0, address);
                                            m_listener.signalNewMessage(address);
                                        }
                                    }
                                } else {
                                    // A one-character type other than S, I, F or B, such as X, is
                                    // refused with the error line.
                                    Log.e(TAG, "GateMsgReceiveHandler  error on setting string setting: unknown/unsupported type: " + szParts[2]);
                                    db_service.insertToSend(errorback, 0, 2, 1, 0, address);
                                    m_listener.signalNewMessage(address);
                                } // eo checking type of value to be set

                            } // eo final else (setset cmd alright)

                        } // eo else (enough parameters)

                    } // end setset

                } // eo if $W4CMD
            } // end else NO CS as ending

        } // eo try
        catch (Exception E) {
            // Absorbs failures from any branch, including parse errors and database calls.
            // Whatever was queued or broadcast before the failure stays done.
            E.printStackTrace();
        }

    } // eo function handlereceive

    /**
     * Converts the time format from sec to std (hh:mm, keeping a leading minus).
     */
    private String secToStd(String s) {
        // A leading '-' is removed before parsing and put back on the result. Hours are padded to
        // at least two digits and may grow longer; leftover seconds are dropped. Example: "3725"
        // gives 1 h and (3725-3600)/60 = 2 min, so "01:02"; "-90" gives "-00:01"; "360000" gives
        // "100:00". Non-numeric input throws NumberFormatException to the caller.
        boolean isMinus = s.startsWith("-");

        if (isMinus) s = s.substring(1);
        int x = Integer.parseInt(s);
        int std = x / 3600;
        int min = (x - (std * 3600)) / 60;
        int sec = x % 60;
        String st = String.valueOf(std);
        String mi = String.valueOf(min);
        String se = String.valueOf(sec);
        if (st.length() == 1) st = "0" + st;
        if (mi.length() == 1) mi = "0" + mi;
        if (se.length() == 1) se = "0" + se;
        if (!isMinus) return st + ":" + mi;
        else return "-" + st + ":" + mi;
    }

    /**
     * Runs on a new thread so the caller is not held by the one-second wait. It broadcasts FINISH
     * with update=true, waits one second, starts the LiFa activity, then broadcasts START_ALL.
     * cntxt is read only when the thread runs, so a context cleared by destroy() ends in a caught
     * and logged exception.
     */
    public void sendShutdown() {
        Thread th = new Thread() {
            public void run() {
                try {
                    Intent i = new Intent();
                    // fully restarts lifa
                    i.setAction("com.dalvolio.oner.lifa.FINISH");
                    i.putExtra("update", true);
                    cntxt.sendBroadcast(i);

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    Intent i2 = new Intent(cntxt, LiFa.class);
                    i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    cntxt.startActivity(i2);

                    Intent start_all_receiver = new Intent();
                    start_all_receiver.setAction("com.dalvolio.oner.lifa.START_ALL");
                    // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in packages in the stopped
                    // state receive START_ALL.
                    start_all_receiver.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    cntxt.sendBroadcast(start_all_receiver);
                } catch (Throwable tt) {
                    Log.e(TAG, "GateMsgReceiveHandler  unable to restart app after setset: " + tt.getClass().getSimpleName());
                    tt.printStackTrace();
                }

            }
        };
        th.start();
    }

    /**
     * Call this function on destroy: Set all references to null.
     */
    public void destroy() {
        // Because cntxt and db_service are static, clearing them affects every instance.
        // Afterwards handleReceive throws IllegalStateException, a pending sendShutdown thread
        // fails, and getChatHandler returns null unless a chat handler already exists.
        cntxt = null;
        db_service = null;
        m_listener = null;
    }
}
