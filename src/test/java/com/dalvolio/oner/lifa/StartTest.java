/*
 * Covers the launch path under Robolectric with a Host that has a null gate address, and with the
 * GPS provider switched on in setUp. Tests launch LiFa as the launcher does, let the host run,
 * take the next activity from host.follow, and check screens, toasts, dialogs and DB settings.
 * Other tests exercise LicenceService on given end dates and the package-replaced receiver named
 * in the manifest. Further tests cover the settings screen's download failure and Downloader
 * fetching a plugin from an embedded Apache FtpServer, then registering it in the DB.
 */
package com.dalvolio.oner.lifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvolio.oner.lifa.dialogs.OldLicenseDialog;
import com.dalvolio.oner.lifa.fragment_settings.LifaSettings;
import com.dalvolio.oner.lifa.plugin.DB;
import com.dalvolio.oner.lifa.services.LicenceService;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The start: splash and licence check, login, settings download and plugin download. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Host host;
    private DB db;

    @Before
    public void setUp() throws Exception {
        // There is no gate address. The login and settings tests below expect the try_again toast
        // for their requests.
        host = new Host(null);
        db = host.db();
        shadowOf(host.app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        host.end();
    }

    private Activity launch() throws Exception {
        // Uses ACTION_MAIN with CATEGORY_LAUNCHER, like a start from the launcher. 1500 ms of
        // host.run comes before host.follow takes the next screen.
        Robolectric.buildActivity(LiFa.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        host.run(1500);
        return host.follow();
    }

    /**
     * Formats today plus the given days as dd.MM.yyyy. 86400000L is one day in ms, and the long
     * literal keeps days * 86400000L from overflowing int. For example, -1 gives yesterday's date.
     */
    private static String inDays(int days) {
        return new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    @Test
    public void firstStartShowsTheLoginWithStoredValuesAndTheDeviceId() throws Exception {
        // Values stored before launch must show up prefilled in the login fields.
        db.setStringSetting("w4n_lizenz_lizenznehmer", "4711");
        db.setStringSetting("w4n_lizenz_auth", "HH-LF 42");
        Activity login = launch();
        assertTrue(login instanceof LogIn);
        host.run(500);
        assertEquals("4711", ((EditText) login.findViewById(R.id.editName)).getText().toString());
        assertEquals("HH-LF 42", ((EditText) login.findViewById(R.id.editPW)).getText().toString());
        assertEquals("IMEI = " + Host.DEVICE_ID, ((TextView) login.findViewById(R.id.textLoginIMEI)).getText().toString());
        // On this first start, cancel must not be shown, and the launch must have set
        // w4n_first_start to true.
        assertFalse(login.findViewById(R.id.buttCancel).isShown());
        assertTrue(db.getBoolSetting("w4n_first_start", false));
    }

    @Test
    public void refusedLoginStoresTheEntriesAndTellsSo() throws Exception {
        Activity login = launch();
        host.run(500);
        ((EditText) login.findViewById(R.id.editName)).setText("4711");
        ((EditText) login.findViewById(R.id.editPW)).setText("");
        // With an empty password, the entries are still stored: name 4711 and auth empty.
        login.findViewById(R.id.buttLoginSend).performClick();
        host.run(1500);
        assertEquals("4711", db.getStringSetting("w4n_lizenz_lizenznehmer", ""));
        // The default is "x", so the empty string must come from storage and not from the default.
        assertEquals("", db.getStringSetting("w4n_lizenz_auth", "x"));
        assertEquals("Settings: " + login.getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
        // The latest dialog must no longer be showing, and the login must not be finishing, so the
        // user stays on it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
    }

    @Test
    public void licenceStatusOfNoEndedAndUnreadableEndDates() throws Exception {
        // The expected values: 0 with no w4n_lizenz_bis set, -2 for a date one day past, and -2
        // for 2099-01-01, which is not in the dd.MM.yyyy form.
        assertEquals(0, new LicenceService(host.app, db).LicenceStatus);
        db.setStringSetting("w4n_lizenz_bis", inDays(-1));
        assertEquals(-2, new LicenceService(host.app, db).LicenceStatus);
        db.setStringSetting("w4n_lizenz_bis", "2099-01-01");
        assertEquals(-2, new LicenceService(host.app, db).LicenceStatus);
    }

    @Test
    public void anUpdateOfTheAppStartsItAgain() throws Exception {
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.dalvolio.oner.lifa"));
        // the system hands it to the receiver that the manifest names for it (Robolectric's own delivery leaves out the data scheme)
        String receiver = host.app.getPackageManager().queryBroadcastReceivers(replaced, 0).get(0).activityInfo.name;
        ((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(host.app, replaced);
        // The receiver must start LiFa again, read here as the next started activity on the shadow
        // application.
        assertEquals(LiFa.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void endedLicenceShowsTheOldLicenceDialog() throws Exception {
        db.setStringSetting("w4n_lizenz_bis", inDays(-3));
        Activity splash = Robolectric.buildActivity(LiFa.class).setup().get();
        host.run(1500);
        // Exactly one fragment must be present, and it must be OldLicenseDialog, whose dialog
        // shows lizenz_old.
        assertEquals(1, splash.getFragmentManager().getFragments().size());
        assertTrue(splash.getFragmentManager().getFragments().get(0) instanceof OldLicenseDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.lizenz_old), shadowOf(dialog).getMessage().toString());
        // The positive button must lead on to LogIn.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(200);
        assertTrue(host.follow() instanceof LogIn);
    }

    @Test
    public void settingsDownloadFailureReachesTheSettingsScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.run(1500);
        main.switchFragment(LifaSettings.class.getName());
        host.run(1500);
        // Opens the settings fragment by its class name first, then presses the button that starts
        // a new settings download.
        main.findViewById(R.id.btSettingsNew).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // A dialog must show right after the press and be closed 2000 ms later, once the download
        // has failed.
        assertTrue(progress.isShowing());
        host.run(2000);
        assertFalse(progress.isShowing());
        assertEquals("Settings: " + main.getString(R.string.try_again), ShadowToast.getTextOfLatestToast());
        // After the failure, btn_update must lead to LogIn.
        main.findViewById(R.id.btn_update).performClick();
        assertTrue(host.follow() instanceof LogIn);
    }

    @Test
    public void downloaderFetchesThePluginsByFtpAndRegistersThem() throws Exception {
        // A temporary FTP home holds plugins/gate.apk with known text, so the downloaded file can
        // be compared exactly.
        File home = Files.createTempDirectory("ftp").toFile();
        new File(home, "plugins").mkdirs();
        Files.write(new File(home, "plugins/gate.apk").toPath(), "gate plugin 3.1".getBytes());
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port. It is read back from the listener only after
        // the server has started.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("lifa");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        // A properties user manager holding one user whose home is the temporary directory.
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        List<Boolean> finish = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Collects the "update" extra of each FINISH broadcast; the test expects true.
                finish.add(intent.getBooleanExtra("update", false));
            }
        }, new IntentFilter("com.dalvolio.oner.lifa.FINISH"));
        try {
            int port = factory.getListener("default").getPort();
            // The plugins extra is version 3.1, then '#', then a class path starting with '.'. It
            // is expected to register as com.dalvolio.oner.lifa.commu.gate.Gate. The ftp extra is
            // host, port, user and password, separated by commas.
            Robolectric.buildActivity(Downloader.class, new Intent().putExtra("plugins", "3.1#.commu.gate.Gate")
                    .putExtra("ftp", "127.0.0.1," + port + ",lifa,secret")).setup();
            File apk = new File(Environment.getExternalStorageDirectory(), "w4n/gate.apk");
            // Waits up to 100 rounds of 100 ms for the first FINISH broadcast.
            for (int i = 0; i < 100 && finish.isEmpty(); i++)
                host.run(100);
            assertEquals("gate plugin 3.1", new String(Files.readAllBytes(apk.toPath())));
            assertTrue(db.selectAllPackageNames().contains("com.dalvolio.oner.lifa.commu.gate.Gate"));
            assertEquals(true, finish.get(0));
            // The downloaded APK must be handed on through an intent with the APK MIME type.
            Intent installer = shadowOf(host.app).getNextStartedActivity();
            assertNotNull(installer);
            assertEquals("application/vnd.android.package-archive", installer.getType());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server listening.
            server.stop();
        }
    }
}
