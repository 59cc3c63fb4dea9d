/*
 * Checks DB as a plugin sees it. bind builds DBShare as a Robolectric service and wraps the binder
 * from onBind with DB.Stub.asInterface, so each call goes through the DB interface. The tests
 * cover typed settings with their defaults, the plugin registry, the send queue, incoming
 * messages, an OpenHelper upgrade from version 9, and the framed ping in the com settings.
 */
package com.dalvolio.oner.lifa.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.RemoteException;

import com.dalvolio.oner.lifa.plugin.DB;
import com.dalvolio.oner.lifa.plugin.SendObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A plugin's use of the shared DB, through the binder that DBShare hands out. */
@RunWith(RobolectricTestRunner.class)
public class DBShareTest {

    private DB bind() {
        // Sets the action and this app's DBShare as the component; onBind receives this same
        // intent.
        Intent i = new Intent("com.dalvolio.osk.DB").setClassName("com.dalvolio.oner.lifa", DBShare.class.getName());
        return DB.Stub.asInterface(Robolectric.buildService(DBShare.class, i).create().get().onBind(i));
    }

    @Test
    public void pluginUsesSettingsRegistryQueueAndChat() throws Exception {
        DB db = bind();
        db.setStringSetting("w4n_server_url", "127.0.0.1:30175");
        db.setIntSetting("gate_timeout", 7000);
        db.setBoolSetting("gate_active", true);
        assertEquals("127.0.0.1:30175", db.getStringSetting("w4n_server_url", "x"));
        assertEquals(7000, db.getIntSetting("gate_timeout", 5000));
        assertTrue(db.getBoolSetting("gate_active", false));
        // A key that was never set returns the default it is given, here 61.
        assertEquals(61, db.getIntSetting("w4n_ping_intervall_sec", 61));

        db.insertPlugName("com.dalvolio.oner.lifa.commu.gate.Gate", "gate", "3.1");
        assertTrue(db.selectAllPackageNames().contains("com.dalvolio.oner.lifa.commu.gate.Gate"));
        assertEquals("3.1", db.selectPackageVersion("com.dalvolio.oner.lifa.commu.gate.Gate"));

        db.insertToSend("$FRCMD,123,_Ping*00\r\n", 0, 3, 0, 0, "127.0.0.1:30175");
        SendObject queued = db.getToSendByAddress("127.0.0.1:30175");
        assertEquals("$FRCMD,123,_Ping*00\r\n", queued.toSend);
        assertEquals(3, queued.prio);
        // deleteFromSendById returns the count of deleted rows, here 1. The same id then gives
        // null.
        assertEquals(1, db.deleteFromSendById(queued.id));
        assertNull(db.getToSendById(queued.id));

        db.insertMsgIn("msg_in", "[1]hello", "", 1000L, "no", 98);
        List<String> in = db.selectAll("msg_in", 98);
        // The inserted message is expected at index 1, in the form time::text::last field, which
        // gives 1000::[1]hello::no.
        assertEquals("1000::[1]hello::no", in.get(1));
    }

    @Test
    public void anUpgradeKeepsOneCopyOfTheQuickReplies() {
        OpenHelper helper = new OpenHelper(RuntimeEnvironment.getApplication());
        // Setting the stored version to 9 and opening again makes OpenHelper upgrade from 9.
        // TABLE_PRE must then hold 13 rows and not a second copy.
        helper.getWritableDatabase().setVersion(9);
        helper.close();
        assertEquals(13, DatabaseUtils.queryNumEntries(new OpenHelper(RuntimeEnvironment.getApplication()).getReadableDatabase(), OpenHelper.TABLE_PRE));
    }

    @Test(expected = RemoteException.class)
    public void emptyMessageIsRefused() throws Exception {
        // A message made only of a space must make insertToSend throw RemoteException across the
        // binder.
        bind().insertToSend(" ", 0, 3, 0, 0, "127.0.0.1:30175");
    }

    @Test
    public void comSettingsCarryTheFramedPing() throws Exception {
        DB db = bind();
        db.setStringSetting("w4n_server_url", "127.0.0.1:4000");
        java.util.Map com = db.getComSettings("123");
        assertEquals("127.0.0.1:4000", com.get("address"));
        // The ping frame carries the id passed to getComSettings, 123, and the address comes from
        // w4n_server_url.
        assertEquals("$FRCMD,123,_Ping*01\r\n", com.get("ping_msg"));
    }
}
