package com.dalvolio.oner.lifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvolio.oner.lifa.helper.KioskHelper;
import com.dalvolio.oner.lifa.helper.TetheringHelper;
import com.dalvolio.oner.lifa.helper.ftp.FTPService;
import com.dalvolio.oner.lifa.plugin.DB;
import com.dalvolio.oner.lifa.plugin.SendObject;
import com.dalvolio.oner.lifa.services.AppService;
import com.dalvolio.oner.lifa.services.KioskBullyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Documents by FTP (the login server gives the FTP account, whose server turns each connection away), kiosk, hotspot. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsKioskTest {

    private Host host;
    private DB db;
    private HttpServer login;
    private ServerSocket ftp;

    @Before
    public void setUp() throws Exception {
        host = new Host("127.0.0.1:9", "w4n_doc_manager", true);
        db = host.db();
    }

    @After
    public void tearDown() throws IOException {
        host.end();
        if (login != null) {
            login.stop(0);
            ftp.close();
        }
    }

    /** LogURL's login.php answers with an FTP account on this machine; returns the count of connections to its server */
    private AtomicInteger ftpAccountHere() throws Exception {
        InetAddress here = InetAddress.getLoopbackAddress();
        AtomicInteger connections = new AtomicInteger();
        ftp = new ServerSocket(0, 5, here);
        new Thread(() -> {
            try {
                while (true)
                    try (Socket client = ftp.accept()) {
                        connections.incrementAndGet();
                        client.getOutputStream().write("421 Service not available\r\n".getBytes());
                    }
            } catch (IOException closed) {
            }
        }).start();
        login = HttpServer.create(new InetSocketAddress(here, 0), 0);
        login.createContext("/login.php", exchange -> {
            byte[] reply = ("success;;;" + here.getHostAddress() + "," + ftp.getLocalPort() + ",driver,secret").getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        login.start();
        db.setStringSetting("LogURL", "http://" + here.getHostAddress() + ":" + login.getAddress().getPort() + "/");
        return connections;
    }

    private static File put(String path) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void fetchedDocumentsRunIntoTheRefusingServerAndWhatArrivedIsListed() throws Exception {
        AtomicInteger connections = ftpAccountHere();
        List<String> seen = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction());
            }
        }, new IntentFilter("com.dalvolio.oner.lifa.service.down.RUNNING"));
        host.app.startService(new Intent(host.app, AppService.class));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("goto", "document_arrived")).setup().get();
        host.run(1500);
        File arrived = put(FTPService.PATH_TMP + "delivery-note.pdf");
        main.findViewById(R.id.try_fetch_docs).performClick();
        for (int i = 0; i < 50 && (arrived.exists() || db.getBoolSetting("w4n_ftp_dl_active", true)); i++)
            host.run(100);
        assertTrue(seen.contains("com.dalvolio.oner.lifa.service.down.RUNNING"));
        assertEquals(1, connections.get());
        assertFalse(db.getBoolSetting("w4n_ftp_dl_active", true));
        assertTrue(new File(FTPService.PATH_DOWNLOAD, "delivery-note.pdf").exists());
        String ack = "";
        for (SendObject queued : db.getAllToSend())
            ack += queued.toSend;
        assertTrue(ack, ack.contains("_ReceiveChatText") && ack.contains("delivery-note.pdf"));
        main.switchFragment(null);
        host.run(500);
        assertEquals(1, ((ListView) main.findViewById(R.id.lvPrint)).getAdapter().getCount());
    }

    @Test
    public void documentOverlayOpensThePrintScreen() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        FTPService service = new FTPService(false, host.app, db);
        service.conditionalShowDocArrivedOverlay(host.app.getString(R.string.ftp_new));
        host.run(300);
        assertEquals(host.app.getString(R.string.ftp_new), ((TextView) FTPService.overlay.findViewById(R.id.textpreview)).getText().toString());
        FTPService.overlay.findViewById(R.id.show_button).performClick();
        Intent open = shadowOf(host.app).getNextStartedActivity();
        assertEquals("document_arrived", open.getStringExtra("goto"));
    }

    @Test
    public void uploadOfTheRemoteDownloadFolderRunsIntoTheRefusingServer() throws Exception {
        AtomicInteger connections = ftpAccountHere();
        File service = put(FTPService.PATH_UPLOAD + "service.log");
        host.app.startService(new Intent(host.app, AppService.class));
        host.run(1500);
        host.app.sendBroadcast(new Intent("com.dalvolio.oner.lifa.service.UPLOAD"));
        host.run(2000);
        assertTrue(service.exists());
        assertEquals(1, connections.get());
        String told = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FTPService "))
            told += item.msg;
        assertTrue(told, told.contains("nothing uploaded"));
    }

    /** the app in front, as usage stats tell it; returns the activity that the app starts then, or null */
    private Intent inFront(String packageName) throws Exception {
        long now = System.currentTimeMillis();
        UsageStats app = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                .setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build();
        shadowOf(host.app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY, app);
        shadowOf(host.app).clearNextStartedActivities();
        Intent started = null;
        for (int i = 0; i < 30 && started == null; i++) {
            host.run(100);
            started = shadowOf(host.app).getNextStartedActivity();
        }
        return started;
    }

    @Test
    public void hotKioskBringsTheMainScreenBackOverAForbiddenApp() throws Exception {
        db.setBoolSetting("kiosk_ishot", true);
        db.setStringSetting("kiosk_allowed_apps_csv", "com.example.maps");
        host.app.sendBroadcast(new Intent("com.dalvolio.oner.lifa.START_ALL"));
        host.run(2000);
        assertTrue(host.services.containsKey(KioskBullyService.class));
        assertNull(inFront("com.example.maps"));
        assertEquals(MainActivity.class.getName(), inFront("com.example.game").getComponent().getClassName());
    }

    @Test
    public void uninstalledKioskIsToldToTheGate() throws Exception {
        db.insertPlugName(KioskHelper.KIOSK_PACKAGE + KioskHelper.KIOSK_FRAGMENT, "kiosk", "1");
        host.app.startService(new Intent(host.app, AppService.class));
        host.run(1500);
        String warnedAt = null;
        for (SendObject queued : db.getAllToSend())
            if (queued.toSend.contains(host.app.getString(R.string.kiosk_uninstalled_warning)))
                warnedAt = queued.Address;
        assertEquals("127.0.0.1:9", warnedAt);
    }

    @Test
    public void printerHotspotThatThePlatformRefusesLeavesThePrinterStatusHidden() throws Exception {
        db.setBoolSetting("w4n_tethering", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("goto", "document_arrived")).setup().get();
        host.run(1500);
        main.switchFragment(null);
        host.run(500);
        assertFalse(TetheringHelper.enableTetheringAutomatic(main, db));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.printersOnlineText).getVisibility());
    }
}
