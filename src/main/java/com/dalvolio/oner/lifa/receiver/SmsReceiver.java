/*
 * Decodes the PDUs of each incoming SMS and acts on bodies that start with a ##...## command
 * prefix, matched case-insensitively. Gate-only commands compare the sender with a number read
 * again from the settings store on each check. They fall back to a built-in default when that
 * setting is missing, "none" or unreadable. Depending on the command, it queues a report through
 * the DB service, restarts fleet control, writes a typed setting, opens MainActivity for a gate
 * unlock or calls the wake-up callback. The sos, restart and gate-sent setset branches call
 * abortBroadcast so the SMS stays out of the inbox.
 */
package com.dalvolio.oner.lifa.receiver;

import helpers.GateUnlockHelper;

import timing.TimestampStore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import com.dalvolio.oner.lifa.MainActivity;
import com.dalvolio.oner.lifa.R;
import com.dalvolio.oner.lifa.plugin.HelperFunctions;
import com.dalvolio.oner.lifa.services.Way4FleetControlService;

import java.util.Date;

import callbacks.DbServiceCallback;
import callbacks.WakeUpCallback;

public class SmsReceiver extends BroadcastReceiver {

    /**
     * Gives access to the DB service used for the gate number lookup, the outgoing queue and
     * settings writes; the constructor guarantees it is non-null and was ready at construction.
     */
    DbServiceCallback serviceCallback;
    /**
     * Holds the last gate number looked up. Each lookup overwrites it, and the default is restored
     * whenever the stored value is null, "none" or the read fails.
     */
    String gateSmsNumber = "+15550100000";
    boolean gateIntegrateSms = false;
    /**
     * Optional; when null the ##wake##up command is skipped without any log.
     */
    WakeUpCallback wakeUpCallback;

    /**
     * Because this constructor takes arguments, the receiver can only be created in code and
     * registered at runtime, since a manifest-declared receiver needs a no-argument constructor. A
     * missing or not-ready DB callback fails fast with IllegalArgumentException.
     */
    public SmsReceiver(DbServiceCallback argDbServiceCallback, WakeUpCallback argWakeUpCallback) {
        if (argDbServiceCallback == null || !argDbServiceCallback.isReady()) {
            throw new IllegalArgumentException("Callback must be provided with getDbServide working");
        }
        serviceCallback = argDbServiceCallback;
        wakeUpCallback = argWakeUpCallback;  // may be null, this is ok
    }

    /**
     * Each entry of the pdus extra is decoded on its own, so every part of a multi-part SMS is
     * checked separately. A command prefix is therefore recognised only at the start of a part. A
     * null bundle does nothing.
     */
    private void processSms(Bundle bundle, Context context) {
        if (bundle != null) {
            Object[] obj = (Object[]) bundle.get("pdus");
            for (int i = 0; i < obj.length; i++) {
                SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) obj[i]);
                String comes = smsMessage.getMessageBody();
                Log.d("w4f2:SmsReceiver ", "w4f2:SmsReceiver  onReceive SMS #"+(i+1)+": "+comes);
                String address = smsMessage.getOriginatingAddress();
                // A null body becomes empty, so none of the prefix checks match and the part is
                // only logged.
                if (comes == null) comes = "";

                // Short-circuit evaluation runs isFromGate only after the prefix matches, so
                // ordinary messages never trigger a settings read.
                if (comes.toLowerCase().startsWith("##sos_done##") && isFromGate(address)) {
                    // deactivate the broadcast - then this sms will only go to our app and not be visible in the inbox
                    abortBroadcast();
                    // ##sos_done## received -> send sos message with last timestamp to gate !!!
                    long sosTime = TimestampStore.getLastTimestamp();
                    // With no stored timestamp the current time is reported instead; the value
                    // goes out in whole seconds, e.g. 125500 ms becomes 125.
                    if (sosTime <= 0) sosTime = System.currentTimeMillis();
                    String sosMsg = HelperFunctions.finishGateCmd("FRCMD,_#gateid#_,W4FSOS,,"+ (sosTime/1000) +",0");
                    try {
                        // A failed insert is only logged, so the in-app SOS_DONE broadcast below
                        // is still sent.
                        serviceCallback.getDbService().insertToSend(sosMsg, 3, false);
                    } catch (Throwable e) {
                        Log.e("w4f2:SmsReceiver ", "w4f2:SmsReceiver  SOS ERROR inserting into DB: "+e.getMessage());
                    }
                    // broadcast the sos done message
                    Intent sosDoneIntent = new Intent();
                    // Announces the finished SOS on the smsreceive action, shaped like an SMS with
                    // body ##SOS_DONE##, address SMS and outMessageId 0.
                    sosDoneIntent.setAction("com.dalvolio.oner.lifa.smsreceive");
                    sosDoneIntent.putExtra("comes","##SOS_DONE##");
                    sosDoneIntent.putExtra("address","SMS");
                    sosDoneIntent.putExtra("outMessageId", 0);
                    // Limiting the intent to this app's package keeps it from being delivered to
                    // receivers of other apps.
                    sosDoneIntent.setPackage(serviceCallback.getContext().getPackageName());
                    try {
                        context.sendBroadcast(sosDoneIntent);
                        Log.w("w4f2:SmsReceiver ", "w4f2:SmsReceiver  broadcasting ##SOS_DONE## to com.dalvolio.oner.lifa.smsreceive");
                    } catch (Throwable sosBroadCastErr) {
                        Log.e("w4f2:SmsReceiver ", "w4f2:SmsReceiver  onReceive SOS_DONE error: "+sosBroadCastErr.getMessage());
                    }
                } else if (comes.toLowerCase().startsWith("##restart##") && isFromGate(address)) {
                    Log.d("w4f2:SmsReceiver ", "w4f2:SmsReceiver  onReceive restart signal.");
                    // The confirmation is queued before abortBroadcast and the restart, so it is
                    // already in the send queue when fleet control restarts.
                    String txt = "Reset Erfolg: Ger\u00e4t startet neu.";
                    try {
                        Log.d("w4f2:SmsReceiver ", "w4f2:SmsReceiver  send to gate: "+txt);
                        String msg = HelperFunctions.buildChatCmd(txt, "_#gateid#_", new Date());
                        try {
                            serviceCallback.getDbService().insertToSend(msg, 3, false);
                        } catch (Throwable dbErr) {
                            Log.e("w4f2:SmsReceiver ", "w4f2:SmsReceiver  error sending restart success/failure to gate: "+dbErr.getMessage());
                        }
                    } catch (Throwable e) {
                        Log.e("w4f2:SmsReceiver ", "w4f2:SmsReceiver  Error onReceive sms: " + e.getMessage());
                    }
                    // deactivate the broadcast - then this sms will only go to our app and not be visible in the inbox
                    abortBroadcast();

                    // now do restart w4fleetcontrol
                    Log.d("w4f2:SmsReceiver ", "w4f2:SmsReceiver  onReceive restart: do restart now");
                    try {
                        // Toast errors are caught so they cannot prevent the restart below.
                        Toast.makeText(context, context.getText(R.string.setup_restarted), Toast.LENGTH_LONG).show();
                    } catch (Throwable e) {
                        Log.e("w4f2:SmsReceiver ", "w4f2:SmsReceiver  error showing restart toast: " + e.getMessage());
                    }

                    restartDevice(context);

                    // w4f2: Setting per SMS
                } else if (comes.toLowerCase().startsWith("##setset##")) {
                    // we need to check whether SMS is coming from gate
                    try {
                        // This repeats the isFromGate lookup inline. The sender must equal the
                        // stored number exactly, so the same number written in another format,
                        // such as without the country prefix, does not match.
                        gateSmsNumber = serviceCallback.getDbService().getString("w4f_gate_sms_tel", "+15550100000");
                        if (gateSmsNumber == null || gateSmsNumber.equalsIgnoreCase("none")) gateSmsNumber = "+15550100000";
                    } catch (Throwable e) {
                        Log.e("w4f2:SmsReceiver ", "w4f2:SmsReceiver  error loading gate sms: "+e.getMessage());
                        gateSmsNumber = "+15550100000";
                    }
                    if (smsMessage.getOriginatingAddress().equals(gateSmsNumber)) {
                        // Fleet control is restarted only when the setting was stored; the
                        // abortBroadcast below runs for both outcomes.
                        if (applySetSetting(comes)) {
                            try {
                                Toast.makeText(context, context.getText(R.string.setup_restarted), Toast.LENGTH_LONG).show();
                            } catch(Throwable t) {}
                            restartDevice(context);
                        } else {
                            // something went wrong...
                            Log.e("w4f2:SmsReceiver ", "w4f2:SmsReceiver  error on "+comes);
                        }
                        // deactivate the broadcast - then this sms will only go to our app and not be visible in the inbox
                        abortBroadcast();
                    } else {
                        // An SMS from another sender is logged and not aborted, so it still
                        // reaches the inbox.
                        Log.e("w4f2:SmsReceiver ", "w4f2:SmsReceiver  incoming setset is not originating from gate and is ignored! Tel = "+smsMessage.getOriginatingAddress());
                        return;
                    }
                } else if (comes.toLowerCase().startsWith("##kiosk##free") || comes.toLowerCase().startsWith("##kiosk_free")) {
                    // Both spellings, ##kiosk##free and ##kiosk_free, are accepted; this branch
                    // never calls abortBroadcast, so the SMS stays visible in the inbox.
                    try {
                        gateSmsNumber = serviceCallback.getDbService().getString("w4f_gate_sms_tel", "+15550100000");
                        if (gateSmsNumber == null || gateSmsNumber.equalsIgnoreCase("none")) gateSmsNumber = "+15550100000";
                    } catch (Throwable e) {
                        Log.e("w4f2:SmsReceiver ", "w4f2:SmsReceiver  error loading gate sms: "+e.getMessage());
                        gateSmsNumber = "+15550100000";
                    }
                    // if incoming is from gate,
                    if (smsMessage.getOriginatingAddress().equals(gateSmsNumber)) {
                        // 1st step: start MainActivity
                        Intent mainIntent = new Intent(context, MainActivity.class);
                        // MainActivity gets the GateUnlock flag and this receiver's simple class
                        // name, and it is started before GateUnlockHelper runs.
                        mainIntent.putExtra("GateUnlock", true);
                        mainIntent.putExtra("started_by", SmsReceiver.class.getSimpleName());
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        context.startActivity(mainIntent);
                        // 2nd step: handle gate unlock
                        GateUnlockHelper.handleGateUnlock(context, serviceCallback.getDbService());
                    } else {
                        Log.d("w4f2:SmsReceiver ", "w4f2:SmsReceiver  kiosk free incoming not originating from gate is ignored. Tel="+smsMessage.getOriginatingAddress());
                    }
                } else if (comes.toLowerCase().startsWith("##wake##up")) {
                    // this is null-safe
                    if (wakeUpCallback!= null) {
                        try {
                            // Exceptions from the callback are logged so they do not stop
                            // processing of the remaining parts.
                            wakeUpCallback.wakeUp();
                            Log.w("w4f2:SmsReceiver ", "w4f2:SmsReceiver  ##wake##up has successfully woken up device and reset its countdown to slumber to full length");
                        } catch (Throwable e) {
                            Log.e("w4f2:SmsReceiver ", "w4f2:SmsReceiver  error in ##wake##up callback: "+e.getMessage());
                        }
                    }
                }
                // Every part, command or not, ends with a debug log of sender and body, unless a
                // non-gate setset returned early.
                String str = "$SMS from " + address + " : " + comes + "\n";
                Log.d("w4f2:SmsReceiver ", "w4f2:SmsReceiver  SMS messages = " + str);
            }
        }
    }

    /**
     * Reading the number again on every call means a changed w4f_gate_sms_tel setting takes effect
     * with the next SMS. Matching is exact string equality, and a null address never matches
     * because equals(null) is false. The lookup also overwrites gateSmsNumber as a side effect.
     */
    private boolean isFromGate(String address) {
        try {
            gateSmsNumber = serviceCallback.getDbService().getString("w4f_gate_sms_tel", "+15550100000");
            if (gateSmsNumber == null || gateSmsNumber.equalsIgnoreCase("none")) gateSmsNumber = "+15550100000";
        } catch (Throwable e) {
            Log.e("w4f2:SmsReceiver ", "w4f2:SmsReceiver  error loading gate sms: "+e.getMessage());
            gateSmsNumber = "+15550100000";
        }
        if (!gateSmsNumber.equals(address)) {
            Log.e("w4f2:SmsReceiver ", "w4f2:SmsReceiver  incoming command is not originating from gate and is ignored! Tel = "+address);
            return false;
        }
        return true;
    }

    /**
     * Delegates to the static restart of Way4FleetControlService; both the restart and setset
     * branches use it.
     */
    public void restartDevice(Context context) {
        // restart w4fleetcontrol
        Way4FleetControlService.restartFleetControl(context);
    }

    /**
     * Expects ##setset##<type>,<key>,<value>, where type is one letter s, i, l, f or b in either
     * case. For example, ##setset##i,timeout,30 splits into [i, timeout, 30], and Integer.parseInt
     * gives 30. Then putInt(timeout, 30) returns true. Every failure path, including parse errors
     * and store exceptions, returns false instead of throwing.
     */
    public boolean applySetSetting(String comes) {

        // Only the all-lowercase and all-uppercase prefixes are removed, so any other casing stays
        // attached to the type field and fails the one-letter check. Fields are split on commas
        // without trimming, so a value cannot contain a comma and anything after the third field
        // is ignored.
        try {
            // W4CMD,SETSET: 0 = type (only first letter here < s | i | l | f | b > = < string | int | long | float | boolean >), 1 = key, 2 = value.
            String[] vars = comes.replace("##setset##","").replace("##SETSET##","").split(",");
            // String.split drops trailing empty strings, so a body like s,key, yields only two
            // fields and is rejected here.
            if (vars.length < 3) {
                Log.e("w4f2:SmsReceiver ", "w4f2:SmsReceiver  Set Setting command needs 3 parameters but has got less");
                try {
                    // read the gate_integrate_sms setting
                    gateIntegrateSms = serviceCallback.getDbService().getBoolean("gate_integrate_sms",false);
                } catch (Throwable e) {
                    Log.e("w4f2:SmsReceiver ", "w4f2:SmsReceiver  error getting KMP_SETTING_SHOW_SMS_BOOL: "+e.getMessage());
                }
                return false;
            } else {
                // Catches empty inner fields such as s,,value, which split keeps as empty strings.
                for (int i=0; i<3; i++) {
                    if (vars[i] == null || vars[i].isEmpty()) {
                        Log.e("w4f2:SmsReceiver ", "w4f2:SmsReceiver  W4CMD,SETSET: missing/empty parameters!");
                        return false;
                    }
                }
                if (vars[0].length() != 1) {
                    Log.e("w4f2:SmsReceiver ", "w4f2:SmsReceiver  W4CMD,SETSET: 3rd Parameter (type) can only have <s|i|f|b> ");
                    return false;
                }
                // value: we need the type. $s = String, $i = int, $l = long, $f = float, $b = boolean
                if (vars[0].equalsIgnoreCase("S")) {
                    try {
                        // set this key as string in w4fleetsettings
                        serviceCallback.getDbService().putString(vars[1], vars[2]);
                        return true;
                    } catch (Throwable e) {
                        Log.e("w4f2:SmsReceiver ", "w4f2:SmsReceiver  error on setting string setting "+vars[1]+": " + e.getMessage());
                        return false;
                    }
                } else if (vars[0].equalsIgnoreCase("I")) {
                    try {
                        // Input that is not a valid int fails here and returns false: a leading
                        // space as in " 30", or a value out of int range such as 3000000000.
                        int toi = Integer.parseInt(vars[2]);
                        try {
                            // set this key in w4fleetsettings: vars[1]=key, val: vars[2]
                            serviceCallback.getDbService().putInt(vars[1], toi);
                            return true;
                        } catch (Throwable e) {
                            Log.e("w4f2:SmsReceiver ", "w4f2:SmsReceiver  error on setting integer setting "+vars[1]+": " + e.getMessage());
                            return false;
                        }
                    } catch (Throwable e) {
                        Log.e("w4f2:SmsReceiver ", "w4f2:SmsReceiver  error on setting integer setting "+vars[1]+": " + e.getMessage());
                        return false;
                    }
                } if (vars[0].equalsIgnoreCase("L")) {
                    try {
                        long tol = Long.parseLong(vars[2]);
                        try {
                            // set this key in w4fleetsettings: vars[1]=key, val: vars[2]
                            serviceCallback.getDbService().putLong(vars[1], tol);
                            return true;
                        } catch (Throwable e) {
                            Log.e("w4f2:SmsReceiver ", "w4f2:SmsReceiver  error on setting long setting "+vars[1]+": " + e.getMessage());
                            return false;
                        }
                    } catch (Throwable e) {
                        Log.e("w4f2:SmsReceiver ", "w4f2:SmsReceiver  error on setting long setting "+vars[1]+": " + e.getMessage());
                        return false;
                    }
                } if (vars[0].equalsIgnoreCase("F")) {
                    try {
                        // Unlike the integer parsers, Float.parseFloat trims surrounding
                        // whitespace, so " 1.5" is accepted, as are forms like 1e3.
                        float tof = Float.parseFloat(vars[2]);
                        try {
                            // set this key in w4fleetsettings: vars[1]=key, val: vars[2]
                            serviceCallback.getDbService().putFloat(vars[1], tof);
                            return true;
                        } catch (Throwable e) {
                            Log.e("w4f2:SmsReceiver ", "w4f2:SmsReceiver  error on setting float setting "+vars[1]+": " + e.getMessage());
                            return false;
                        }
                    } catch (Throwable e) {
                        Log.e("w4f2:SmsReceiver ", "w4f2:SmsReceiver  error on setting float setting "+vars[1]+": " + e.getMessage());
                        return false;
                    }
                } else if (vars[0].equalsIgnoreCase("B")) {
                    // now deal with boolean values, if unknown: return false
                    Boolean b4key = null;
                    // accetable: 0, 1, true, false, on, off, an, aus // we don't turn into lowercase to test whether user may write "TRUE" or something
                    // accetable: 0, false, aus, off
                    if (vars[2].equals("0") || vars[2].equals("false") || vars[2].equals("off") || vars[2].equals("aus"))
                        b4key = false;
                    // accetable: 1, true, an, on
                    if (vars[2].equals("1") || vars[2].equals("true") || vars[2].equals("on") || vars[2].equals("an"))
                        b4key = true;
                    // Only the exact tokens checked above are recognised, so TRUE or On leaves
                    // b4key null and the command fails.
                    if (b4key == null) {
                        Log.e("w4f2:SmsReceiver ", "w4f2:SmsReceiver  error on setting bool setting " + vars[1] + ": Unknown value: " + vars[2]);
                        return false;
                    } else {
                        try {
                        serviceCallback.getDbService().putBoolean(vars[1],b4key);
                        return true;
                        } catch (Throwable e) {
                            Log.e("w4f2:SmsReceiver ", "w4f2:SmsReceiver  error on setting bool setting " + vars[1] + ": " + e.getMessage());
                            return false;
                        }
                    }
                } else  {
                        Log.e("w4f2:SmsReceiver ", "w4f2:SmsReceiver  error on setting string setting: unknown/unsupported type: " + vars[2]);
                        return false;
                }
            }
        } catch (Throwable e) {
            // Catches anything not handled above, such as a null command text, and reports failure
            // instead of throwing into processSms.
            Log.e("w4f2:SmsReceiver ", "w4f2:SmsReceiver  error computing ##setset## sms command: " + e.getMessage());
            return false;
        }
    }

    /**
     * Runs on the thread the receiver was registered with, the main thread by default, and all DB
     * calls happen synchronously inside processSms.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        processSms(bundle, context);
    }

}
