/*
 * Robolectric tests of the gate link, run against a local GateServer whose address the Host gets
 * along with a two-second ping interval. setUp starts AppService and waits for the first _Ping, so
 * every test begins with the link up. The await helper alternates between waiting on the server
 * and advancing the host. The tests cover queued sends, reconnecting after a drop, incoming chats,
 * the SETSET and SDT commands, SOS, SMS commands and the home driver state sent through the
 * plugin.
 */
package com.dalvolio.oner.lifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalvolio.oner.lifa.plugin.DB;
import com.dalvolio.oner.lifa.plugin.HelperFunctions;
import com.dalvolio.oner.lifa.plugin.SendObject;
import com.dalvolio.oner.lifa.services.AppService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.GatePlugin;
import standin.GateServer;

/** The gate link as the program joins it: AppService started, ConnectionService on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GateTest {

    private static final String ID = Host.DEVICE_ID;
    private GateServer gate;
    private Host host;
    private DB db;

    @Before
    public void setUp() throws Exception {
        gate = new GateServer();
        // The short ping interval lets the first ping arrive within setUp's wait.
        host = new Host(gate.address(), "w4n_ping_intervall_sec", 2);
        db = host.db();
        host.app.startService(new Intent(host.app, AppService.class));
        host.run(500);
        assertNotNull(await("FRCMD," + ID + ",_Ping"));
    }

    @After
    public void tearDown() throws Exception {
        host.end();
        gate.close();
    }

    /** runs the app until the gate got a body with that text */
    private String await(String part) throws Exception {
        // Each round waits up to 100 ms on the server and then runs the host for 100 ms, for at
        // most 100 rounds.
        for (int i = 0; i < 100; i++) {
            String got = gate.await(part, 100);
            if (got != null)
                return got;
            host.run(100);
        }
        return null;
    }

    @Test
    public void queuedMessagesGoOutFramedOneAfterTheOther() throws Exception {
        db.insertToSend(HelperFunctions.finishGateCmd("FRCMD," + ID + ",First,,1"), 0, 3, 0, 0, gate.address());
        db.insertToSend(HelperFunctions.buildChatCmd("Delivered:\r\nA.pdf\r\n", ID, new Date(0)), 0, 3, 0, 0, gate.address());
        assertNotNull(await("First"));
        // Example: buildChatCmd with this text and new Date(0) yields
        // FRCMD,<id>,_ReceiveChatText,,0, followed by the text with its CR LF pairs intact,
        // exactly as the gate receives it.
        assertEquals("FRCMD," + ID + ",_ReceiveChatText,,0,Delivered:\r\nA.pdf\r\n", await("Delivered"));
        // A euro sign makes this body non-ASCII; after the three sends the loop checks every body
        // the server received.
        db.insertToSend(HelperFunctions.buildChatCmd("Diesel 50 €", ID, new Date(0)), 0, 3, 0, 0, gate.address());
        assertNotNull(await("_ReceiveChatText,,0,Diesel"));
        for (String body : gate.received())
            assertTrue(body, !body.startsWith("BAD CHECKSUM"));
        host.run(500);
        // Once the messages are sent, nothing stays queued for the gate address.
        assertNull(db.getToSendByAddress(gate.address()));
    }

    @Test
    public void afterTheGateDropsTheLinkTheDeviceReconnectsAndSendsWhatWaits() throws Exception {
        // After the server drops the device, a command sent by broadcast must arrive over a second
        // connection within up to 600 rounds of 100 ms.
        gate.dropDevice();
        host.app.sendBroadcast(new Intent("com.dalvolio.oner.lifa.commu.gate.SEND").putExtra("dart", "FRCMD," + ID + ",Again,,1"));
        for (int i = 0; i < 600 && gate.await("Again", 10) == null; i++)
            host.run(100);
        assertEquals(2, gate.connections());
        assertNotNull(gate.await("FRCMD," + ID + ",Again,,1", 10));
    }

    @Test
    public void chatFromTheGateIsStoredAcknowledgedAndAnnounced() throws Exception {
        List<String> announced = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent.getStringExtra("chat_msg"));
            }
        }, new IntentFilter("com.dalvolio.oner.lifa.gate.incoming_msg"));
        // The device must answer FRRET MyChat, store the text with its [17] prefix and a trailing
        // ::no in msg_in, and announce it once; a chat without a prefix must be stored too.
        gate.sendChat(ID, "[17]Please call the office");
        assertEquals("FRRET," + ID + ",MyChat", await("MyChat"));
        assertTrue(db.selectAll("msg_in", 98).get(1).contains("::[17]Please call the office::no"));
        assertEquals(1, announced.size());
        gate.sendChat(ID, "Please call back");
        for (int i = 0; i < 50 && !db.selectAll("msg_in", 98).toString().contains("::Please call back::"); i++)
            host.run(100);
        assertTrue(db.selectAll("msg_in", 98).toString().contains("::Please call back::"));
    }

    @Test
    public void setSettingChangesTheSettingAndRestartsTheApp() throws Exception {
        List<Boolean> finished = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add(intent.getBooleanExtra("update", false));
            }
        }, new IntentFilter("com.dalvolio.oner.lifa.FINISH"));
        // SETSET with S, a key and a value: the device answers _Set with CR LF, stores 4711, sends
        // FINISH with update true and starts LiFa.
        gate.send("W4CMD,SETSET,S,w4n_driver_id,4711");
        assertEquals("FRRET," + ID + ",_Set\r\n", await("_Set"));
        assertEquals("4711", db.getStringSetting("w4n_driver_id", ""));
        host.run(1500);
        assertEquals(true, finished.get(0));
        assertEquals(LiFa.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        // After START_ALL the link must come back, deliver a new command and drain the queue.
        host.app.sendBroadcast(new Intent("com.dalvolio.oner.lifa.START_ALL"));
        host.app.sendBroadcast(new Intent(GatePlugin.SEND).putExtra("dart", "FRCMD," + ID + ",AfterRestart,,1"));
        assertNotNull(await("AfterRestart"));
        for (int i = 0; i < 100 && db.getToSendByAddress(gate.address()) != null; i++)
            host.run(100);
        assertNull(db.getToSendByAddress(gate.address()));
    }

    @Test
    public void gateCommandsAreAcknowledgedAndDriverTimesShown() throws Exception {
        gate.send("FRCMD," + ID + ",Hello,,1");
        assertNotNull(await("FRRET," + ID + ",Hello"));
        long now = System.currentTimeMillis() / 1000;
        // SDT carries the time now in seconds and further numbers; the display string must come to
        // contain 01:00, and unlike Hello no FRRET is sent for it.
        gate.send("FRCMD," + ID + ",SDT,1," + now + ",3600,600,0,-60,300");
        for (int i = 0; i < 50 && db.getStringSetting("home_lur_display_string", "").isEmpty(); i++)
            host.run(100);
        assertTrue(db.getStringSetting("home_lur_display_string", ""), db.getStringSetting("home_lur_display_string", "").contains("01:00"));
        assertNull(gate.await("FRRET," + ID + ",SDT", 100));
    }

    @Test
    public void sosGoesOutAtOnce() throws Exception {
        host.app.sendBroadcast(new Intent("com.dalvolio.oner.lifa.SOS"));
        String sos = await("W4FSOS");
        assertTrue(sos, sos.matches("FRCMD," + ID + ",W4FSOS,,\\d+,10"));
        // received().toString() renders the list as [a, b], so a body with status 0 ends in ] when
        // it is last and in , otherwise, and the class [],] accepts both.
        String done = ".*FRCMD," + ID + ",W4FSOS,,\\d+,0[],].*"; // the follow-up with status 0
        for (int i = 0; i < 100 && !gate.received().toString().matches(done); i++)
            host.run(100);
        assertTrue(gate.received().toString(), gate.received().toString().matches(done));
    }

    /** an SMS-DELIVER PDU in UCS-2 from an international number */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String digits = from.substring(1);
        out.write(0);
        out.write(4);
        out.write(digits.length());
        out.write(0x91);
        // Example: 4915112345678 has 13 digits and becomes 4915112345678F; each pair is written
        // with its digits swapped, so 49 goes out as 0x94 and 8F as 0xF8.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2)
            out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        out.write(0);
        out.write(8);
        for (int i = 0; i < 7; i++)
            out.write(0x21);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // Example: ##restart## is 11 characters, so 22 bytes of UTF-16BE follow a length byte of
        // 22.
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    private void sms(String from, String text) throws Exception {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu(from, text)});
        // Sent as an ordered broadcast, the way SMS_RECEIVED is delivered, and the host runs 300
        // ms to handle it.
        host.app.sendOrderedBroadcast(sms, null);
        host.run(300);
    }

    @Test
    public void smsCommandsFromTheGateNumberSetAndRestart() throws Exception {
        db.setStringSetting("w4f_gate_sms_tel", "+4915112345678");
        host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        host.run(500);
        // A command from a number other than w4f_gate_sms_tel must leave the setting unchanged.
        sms("+4915199999999", "##setset##S,w4n_driver_id,666");
        assertEquals("", db.getStringSetting("w4n_driver_id", ""));
        sms("+4915112345678", "##setset##S,w4n_driver_id,777");
        assertEquals("777", db.getStringSetting("w4n_driver_id", ""));
        shadowOf(host.app).clearNextStartedActivities();
        // The restart command must queue a chat starting with $ that reports Reset Erfolg, and
        // then start LiFa.
        sms("+4915112345678", "##restart##");
        String chat = "";
        for (SendObject queued : db.getAllToSend())
            if (queued.toSend.contains("_ReceiveChatText"))
                chat = queued.toSend;
        assertTrue(chat, chat.startsWith("$FRCMD," + ID + ",_ReceiveChatText,,"));
        assertTrue(chat.contains("Reset Erfolg"));
        Intent started = null;
        for (int i = 0; i < 50 && started == null; i++) {
            host.run(100);
            started = shadowOf(host.app).getNextStartedActivity();
        }
        assertEquals(LiFa.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void homeDriverStateReachesTheGateThroughThePlugin() throws Exception {
        db.setBoolSetting("w4n_lur_home", true);
        db.setStringSetting("w4n_driver_id", "4711");
        MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        host.run(1500);
        // With w4n_lur_home on and driver 4711, pressing working must send MyDartInCmd with the
        // driver id, W and a number.
        main.findViewById(R.id.working).performClick();
        String state = await("MyDartInCmd");
        assertTrue(state, state.matches("FRCMD," + ID + ",MyDartInCmd,,4711,W,\\d+"));
    }
}
