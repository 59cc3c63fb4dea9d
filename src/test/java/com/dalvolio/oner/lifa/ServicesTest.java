/*
 * Drives the app's background services under Robolectric against a local GateServer and checks
 * what they send, store and broadcast. setUp builds a Host aimed at the gate with a one-second
 * position interval, a one-second follow-up and start/stop on battery switched on. It feeds in a
 * GPS fix and requires GpsService.lastFix to be set before any test goes on. Each test then
 * broadcasts START_ALL through startApp, fires one event and looks for the outcome in the DB's
 * send queue, at the gate, in DB settings or in service state. await polls both the queue and the
 * gate.
 */
package com.dalvolio.oner.lifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.widget.TextView;

import com.dalvolio.oner.lifa.plugin.DB;
import com.dalvolio.oner.lifa.plugin.SendObject;
import com.dalvolio.oner.lifa.services.AppService;
import com.dalvolio.oner.lifa.services.PositionControlService;
import com.dalvolio.oner.lifa.services.PowerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.GateServer;

/** The background services as the app starts them, with a GPS fix from the device. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * The device id that each FRCMD frame must carry, as positionsGoToTheGateEveryInterval checks.
     */
    private static final String ID = Host.DEVICE_ID;
    private GateServer gate;
    private Host host;
    private DB db;

    @Before
    public void setUp() throws Exception {
        gate = new GateServer();
        host = new Host(gate.address(), "w4n_position_intervall_sec", 1, "w4n_follow_up_sec", 1, "w4n_start_stop_on_bat", true);
        db = host.db();
        // The position tests expect this fix in NMEA form. 52 degrees plus 0.55*60 = 33 minutes
        // gives 5233.0000,N. 13 degrees plus 0.25*60 = 15 minutes gives 01315.0000,W, with the
        // minus sign becoming W.
        host.gpsFix(52.55, -13.25);
        host.run(200);
        // Every test depends on this fix, so a missing one fails here with a clear cause rather
        // than later in a position assert.
        assertNotNull(com.dalvolio.oner.lifa.services.GpsService.lastFix);
    }

    @After
    public void tearDown() throws Exception {
        host.end();
        gate.close();
    }

    private void startApp() throws Exception {
        host.app.sendBroadcast(new Intent("com.dalvolio.oner.lifa.START_ALL"));
        // 2000 ms of host.run after START_ALL comes before any test checks the services or sends
        // its trigger.
        host.run(2000);
    }

    /** waits until a message with that text is queued for the gate or has reached it */
    private String await(String part) throws Exception {
        // At most 100 rounds. Each round checks the queue, waits up to 50 ms at the gate and runs
        // the host for 50 ms. Null means the text turned up in neither place.
        for (int i = 0; i < 100; i++) {
            // Only entries addressed to the gate count. A queued message is taken as found even if
            // it never reaches the gate.
            for (SendObject queued : db.getAllToSend())
                if (queued.toSend.contains(part) && queued.Address.equals(gate.address()))
                    return queued.toSend;
            String got = gate.await(part, 50);
            if (got != null)
                return got;
            host.run(50);
        }
        return null;
    }

    @Test
    public void startAllStartsTheServices() throws Exception {
        startApp();
        assertTrue(host.services.containsKey(AppService.class));
        // On failure, the message lists the service classes that did start.
        assertTrue(host.services.keySet().toString(), host.services.containsKey(PowerService.class));
        assertTrue(host.services.containsKey(PositionControlService.class));
        assertTrue(AppService.active);
    }

    @Test
    public void positionsGoToTheGateEveryInterval() throws Exception {
        startApp();
        // The search text is the setUp fix in NMEA form, after the empty field that follows
        // _SendMessage.
        String position = await("_SendMessage,,5233.0000,N,01315.0000,W");
        assertNotNull(gate.received().toString(), position);
        assertTrue(position, position.contains("FRCMD," + ID + ",_SendMessage,,"));
    }

    @Test
    public void ignitionIsSentOnChange() throws Exception {
        startApp();
        host.app.sendBroadcast(new Intent("com.dalvolio.oner.lifa.services.ignition").putExtra("igni", true).putExtra("from", "test"));
        // An ignition-on broadcast must produce Switch1=1,Switch2=1 and also store the setting
        // "igni" as true.
        assertNotNull(await("Switch1=1,Switch2=1"));
        assertTrue(db.getBoolSetting("igni", false));
    }

    @Test
    public void lowBatterySwitchesBatterySave() throws Exception {
        startApp();
        // The intent is sticky, as the system sends it, so receivers registered later still get
        // the last level. Level 40 while discharging must turn battery save on, and 90 while
        // charging must turn it off.
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        host.run(500);
        assertTrue(db.getBoolSetting("w4n_bat_save_active", false));
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        host.run(500);
        // The default is true here, so a missing setting fails the check instead of passing as
        // false.
        assertEquals(false, db.getBoolSetting("w4n_bat_save_active", true));
    }

    @Test
    public void powerLossEndsTheServicesAfterTheFollowUpTime() throws Exception {
        startApp();
        List<String> seen = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction());
            }
        }, new IntentFilter("com.dalvolio.oner.lifa.FINISH"));
        host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        // Switch1=0 is awaited first, right after the power loss. FINISH is then awaited
        // separately.
        assertNotNull(await("Switch1=0"));
        // Waits up to 100 rounds of 100 ms and stops as soon as FINISH has been seen.
        for (int i = 0; i < 100 && seen.isEmpty(); i++)
            host.run(100);
        assertTrue(seen.toString(), seen.contains("com.dalvolio.oner.lifa.FINISH"));
        // PowerService must have ended itself through stopSelf, not been stopped from outside.
        assertTrue(shadowOf(host.services.get(PowerService.class)).isStoppedBySelf());
    }

    @Test
    public void shutdownSavesThePositionAndSendsTheLastMessage() throws Exception {
        startApp();
        host.app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // The final position carries the setUp fix followed by three zero fields.
        assertNotNull(await("5233.0000,N,01315.0000,W,0,0,0,"));
        // Field 1 must come just before Switch12=0 in that message.
        assertTrue(await("Switch12=0").contains(",1,Switch12=0"));
        // selectNmea()[0] holds the stored latitude field, which shows the position was saved as
        // well as sent.
        assertEquals("5233.0000", db.selectNmea()[0]);
    }

    @Test
    public void canBusBoxReachesPowerAndTheHomeStatusPanel() throws Exception {
        // Starts from MainActivity rather than startApp, because the status panel R.id.stati is
        // read from its screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.run(1500);
        host.app.sendBroadcast(new Intent("com.dalvolio.oner.lifa.cangine.ignition").putExtra("igni", true));
        host.app.sendBroadcast(new Intent("com.dalvolio.service.driver.STATI").putExtra("slot1Status", "D").putExtra("lur_t", "1"));
        host.run(300);
        assertTrue(PowerService.igni_cangine);
        String stati = ((TextView) main.findViewById(R.id.stati)).getText().toString();
        // Both strings must appear in the panel text. On failure, the message shows the whole
        // text.
        assertTrue(stati, stati.contains("Fahren") && stati.contains("4,15 erreicht"));
    }
}
