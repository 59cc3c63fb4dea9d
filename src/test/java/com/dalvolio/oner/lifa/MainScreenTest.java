/*
 * Each test drives the main screen under Robolectric with a fresh Host whose w4n_server_url points
 * at a new GateServer. `open` builds MainActivity and lets Host.run give the looper and the
 * started services 1.5 s to settle. The test then clicks views, sends broadcasts or intents, or
 * hands back activity results. It checks the fragment in the container, toasts, dialogs, rows
 * queued in the DB, files on the shared storage and the activities started. Settings that a test
 * needs at startup are written through `db` before `open` is called.
 */
package com.dalvolio.oner.lifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dalvolio.oner.lifa.fragment_home.StartupFragment;
import com.dalvolio.oner.lifa.fragment_print.Print;
import com.dalvolio.oner.lifa.fragment_settings.LifaSettings;
import com.dalvolio.oner.lifa.plugin.DB;
import com.dalvolio.oner.lifa.plugin.SendObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import standin.GateServer;

/** The main screen, started behind the licence check as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Its address becomes the server URL stored by the Host, and `await` reads what reached it.
     */
    private GateServer gate;
    private Host host;
    private DB db;

    @Before
    public void setUp() throws Exception {
        // The gate comes first because its address is passed to the Host, which stores it before
        // any service starts.
        gate = new GateServer();
        host = new Host(gate.address());
        db = host.db();
    }

    @After
    public void tearDown() throws Exception {
        // The host's services are destroyed, last created first, before the gate closes.
        host.end();
        gate.close();
    }

    /**
     * `setup` takes the activity through create, start and resume; `run(1500)` then idles the main
     * looper and creates any services the activity started.
     */
    private MainActivity open(Intent intent) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        host.run(1500);
        return main;
    }

    /**
     * Returns the fragment now in R.id.fragmentscontainer, or null when none is there.
     */
    private Fragment shown(Activity main) {
        return main.getFragmentManager().findFragmentById(R.id.fragmentscontainer);
    }

    @Test
    public void homeQuickChatLongClickQueuesTheChatForTheGate() throws Exception {
        // "Arrived~Late" holds two labels, and the test expects two buttons to show (butt1 and
        // butt2) while butt3 stays gone.
        db.setBoolSetting("w4n_home_buttons_on", true);
        db.setStringSetting("w4n_home_buttons_text", "Arrived~Late");
        MainActivity main = open(new Intent());
        assertTrue(shown(main) instanceof StartupFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.butt2).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.butt3).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.driving).getVisibility());

        // A plain click only shows the msg_send_long toast; `await` then waits 100 ms and gets
        // null because nothing reached the gate.
        main.findViewById(R.id.butt1).performClick();
        host.run(200);
        assertEquals(main.getString(R.string.msg_send_long), ShadowToast.getTextOfLatestToast());
        assertEquals(null, gate.await("_ReceiveChatText", 100));

        // A long click queues the chat in the DB under the gate's address. The row holds the
        // device id and the first label, "Arrived", which belongs to butt1.
        main.findViewById(R.id.butt1).performLongClick();
        SendObject queued = db.getToSendByAddress(gate.address());
        assertTrue(queued.toSend, queued.toSend.startsWith("$FRCMD," + Host.DEVICE_ID + ",_ReceiveChatText,,"));
        assertTrue(queued.toSend.contains(",Arrived*"));
    }

    @Test
    public void settingsListTheVisibleSettings() throws Exception {
        // This is the only setting given an info row here, and the list is expected to show
        // exactly one row, with the "Gate server" label and the stored address.
        db.setSettingInfo("w4n_server_url", "GATEconnect", 1, 0, "x");
        MainActivity main = open(new Intent());
        main.switchFragment(LifaSettings.class.getName());
        host.run(1500);
        ListView list = main.findViewById(R.id.lvSettings);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(Host.texts(row), Host.texts(row).contains("[Gate server] [" + gate.address() + "  (Gate server setting)]"));
    }

    @Test
    public void printListsOpensAndDeletesDocuments() throws Exception {
        // External storage is the folder the Host clears before each test, so only these two files
        // are in the folder.
        File dir = new File(Environment.getExternalStorageDirectory(), "w4n/DownToPrint");
        dir.mkdirs();
        for (String name : new String[]{"a.pdf", "b.pdf"})
            new FileOutputStream(new File(dir, name)).close();
        // Only a.pdf has a DB row, yet both files are expected in the list, so the list comes from
        // the folder.
        db.insertFtpFile("a.pdf", 0);
        MainActivity main = open(new Intent().putExtra("goto", "document_arrived"));
        Print print = (Print) shown(main);
        ListView list = main.findViewById(R.id.lvPrint);
        assertEquals(2, list.getAdapter().getCount());

        View row = list.getAdapter().getView(0, null, list);
        // The row's text starts with "[" and the file name. `substring(1, 6)` takes the five
        // characters of "a.pdf" or "b.pdf", because the test does not fix which file is row 0.
        String name = Host.texts(row).substring(1, 6);
        View text = row.findViewById(R.id.text_area);
        // A bare ACTION_UP at 0,0 on the text area is enough to open the file. It goes out as a
        // VIEW intent with the fileprovider content URI.
        text.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("content://com.dalvolio.oner.lifa.fileprovider/w4n/DownToPrint/" + name, viewer.getData().toString());
        // Robolectric never returns from the viewer, so the result for request code 96 is handed
        // back by hand. After it, the file counts as read.
        print.onActivityResult(96, Activity.RESULT_OK, null);
        assertEquals(1, db.selectFileRead(name));

        ((CheckBox) row.findViewById(R.id.mark_for_del)).setChecked(true);
        // Only the checked row's file is deleted, the other file stays, and the list drops to one
        // row.
        main.findViewById(R.id.print_del).performClick();
        assertTrue(new File(dir, name.equals("a.pdf") ? "b.pdf" : "a.pdf").exists());
        assertEquals(false, new File(dir, name).exists());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void gotoOpensTheNamedFragment() throws Exception {
        // The "fragment:" prefix followed by a class name opens that fragment. A later intent with
        // "document_arrived" switches the same activity to Print.
        MainActivity main = open(new Intent().putExtra("goto", "fragment:" + LifaSettings.class.getName()));
        assertTrue(shown(main) instanceof LifaSettings);
        main.onNewIntent(new Intent().putExtra("goto", "document_arrived"));
        host.run(300);
        assertTrue(shown(main) instanceof Print);
    }

    @Test
    public void offeredUpdateStartsTheDownloader() throws Exception {
        MainActivity main = open(new Intent());
        // The extras are expected to reach the Downloader unchanged.
        main.sendBroadcast(new Intent("com.dalvolio.oner.lifa.AVAILUPDATE").putExtra("plugins", "3.1#.commu.gate.Gate").putExtra("ftp", "h,21,u,p"));
        host.run(200);
        Intent down;
        // Other activities may be started first, so they are skipped until the Downloader's; a
        // null means it was never started.
        do {
            down = shadowOf(main.getApplication()).getNextStartedActivity();
        } while (down != null && !Downloader.class.getName().equals(down.getComponent().getClassName()));
        assertNotNull(down);
        assertEquals("3.1#.commu.gate.Gate", down.getStringExtra("plugins"));
        assertEquals("h,21,u,p", down.getStringExtra("ftp"));
    }

    @Test
    public void menuAndOverlayDialog() throws Exception {
        MainActivity main = open(new Intent());
        shadowOf(main).clickMenuItem(R.id.men_settings);
        host.run(300);
        assertTrue(shown(main) instanceof LifaSettings);
        // A dialog broadcast shows an AlertDialog with its message.
        main.sendBroadcast(new Intent("com.dalvolio.lifa.mainactivity.dialog").putExtra("broadcast_id", "test")
                .putExtra("title", "Gate").putExtra("message", "Message not received"));
        host.run(200);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Message not received", shadowOf(dialog).getMessage().toString());
        // A second dialog with prio 0 closes the first one.
        main.sendBroadcast(new Intent("com.dalvolio.lifa.mainactivity.dialog").putExtra("message", "SOS").putExtra("prio", 0));
        host.run(200);
        assertFalse(dialog.isShowing());
        assertEquals("SOS", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // A dialog with prio 5 arriving while "SOS" is up does not replace it.
        main.sendBroadcast(new Intent("com.dalvolio.lifa.mainactivity.dialog").putExtra("message", "Later").putExtra("prio", 5));
        host.run(200);
        assertEquals("SOS", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void permissionScreenAsksForTheMissingPermissions() throws Exception {
        // The tel-button setting is set before the screen opens; the asked list is then expected
        // to include READ_CALL_LOG.
        db.setBoolSetting("w4n_tel_button_on", true);
        // "started_from" set to LogIn is expected to make the done button lead back to LogIn.
        LiFaPermissions screen = Robolectric.buildActivity(LiFaPermissions.class, new Intent().putExtra("started_from", "LogIn")).setup().get();
        host.run(500);
        ListView list = screen.findViewById(R.id.android_list);
        // Row 0 is the "bring em all" button, which asks in one request for every permission still
        // missing.
        View all = list.getAdapter().getView(0, null, list);
        assertTrue(Host.texts(all), Host.texts(all).startsWith("[" + screen.getString(R.string.btn_bring_em_all) + "]"));
        all.performClick();
        List<String> asked = Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.toString(), asked.contains(Manifest.permission.READ_CALL_LOG));
        // READ_PHONE_STATE was granted by the Host, so it must not be asked for again.
        assertFalse(asked.contains(Manifest.permission.READ_PHONE_STATE));
        screen.findViewById(R.id.done_btn_id).performClick();
        assertEquals(LogIn.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
