/*
 * Runs the delivery SOAP service under Robolectric against a local DispatchServer. setUp points
 * the delivery_fleet_url setting at that server, gives the host a GPS position and lets it run.
 * Each test binds DeliverySoapService, drives it with tour states or DB actions, and polls the
 * actions the server recorded through awaitAction. tearDown ends the host before it closes the
 * server.
 */
package com.dalvolio.oner.lifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalvolio.oner.lifa.db.DBShare;
import com.dalvolio.oner.lifa.delivery.deliverydataprovider.DeliverySoapService;
import com.dalvolio.oner.lifa.delivery.shared.DBAction;
import com.dalvolio.oner.lifa.delivery.shared.DBTour;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.Map;

import standin.DispatchServer;
import types.PositionStatus;

/** Delivery tours against the dispatch stand-in, with the services bound as the host binds them. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {

    /**
     * One position in the server's XML, still POSITION_FUTURE; its City is what the first test
     * reads back from the stored tour.
     */
    private static final String POSITION = "<Positions><SerialNr>1</SerialNr><Name1>Bakery Nord</Name1><City>Hamburg</City>"
            + "<Street>Hafenstr. 4</Street><Latitude>53.55</Latitude><Longitude>9.99</Longitude><StatusCode>POSITION_FUTURE</StatusCode></Positions>";

    private DispatchServer dispatch;
    private Host host;
    private DBShare.DbBinder db;

    @Before
    public void setUp() throws Exception {
        dispatch = new DispatchServer();
        host = new Host(null);
        db = host.db();
        db.putString("delivery_fleet_url", dispatch.url());
        host.gpsFix(53.5, 10.0);
        host.run(200);
    }

    @After
    public void tearDown() {
        host.end();
        dispatch.close();
    }

    private DeliverySoapService.LocalBinder bindSoapService() throws Exception {
        Intent bind = new Intent(host.app, DeliverySoapService.class).putExtra("caller", "test");
        // onBind is called directly with the binding intent, and the host then runs 500 ms before
        // the binder is handed to the test.
        DeliverySoapService.LocalBinder binder = (DeliverySoapService.LocalBinder)
                Robolectric.buildService(DeliverySoapService.class, bind).create().get().onBind(bind);
        host.run(500);
        return binder;
    }

    private Map<String, String> awaitAction(String tourNr, String code) throws Exception {
        // At most 100 rounds of 100 ms of host time, about 10 s, before it gives up and returns
        // null.
        for (int i = 0; i < 100; i++) {
            for (Map<String, String> action : dispatch.actions())
                if (tourNr.equals(action.get("TourNr")) && code.equals(action.get("ActionCode")))
                    return action;
            host.run(100);
        }
        return null;
    }

    @Test
    public void newTourIsStoredAndAcknowledgedAndACancelledOneRemoved() throws Exception {
        dispatch.putTour("T100", "TOUR_AT_SERVER", "<TourDescription>Morning</TourDescription>" + POSITION);
        DeliverySoapService.LocalBinder soap = bindSoapService();
        assertNotNull(awaitAction("T100", "TOUR_AT_VEHICLE"));
        DBTour stored = db.getTour("T100");
        assertEquals("Hamburg", stored.Positions.get(0).City);
        // After the vehicle's acknowledgement the server no longer holds the tour.
        assertFalse(dispatch.holds("T100"));

        dispatch.putTour("T100", "TOUR_CANCEL_AT_SERVER", "");
        // forceCycle is called after the server's state changes; the cancel must then be
        // acknowledged and the tour gone from the DB.
        soap.forceCycle();
        assertNotNull(awaitAction("T100", "TOUR_CANCEL_AT_VEHICLE"));
        assertNull(db.getTour("T100"));
    }

    @Test
    public void actionAddedToTheDbIsSentAndMarkedReported() throws Exception {
        DeliverySoapService.LocalBinder soap = bindSoapService();
        DBTour tour = new DBTour();
        tour.TourNr = "T200";
        db.saveTour(tour);
        DBAction canceled = new DBAction();
        canceled.TourNr = "T200";
        canceled.SerialNo = 0;
        canceled.setActionCode(PositionStatus.TOUR_CANCELED);
        canceled.Remarks = "Road closed";
        canceled.Timestamp = new Date();
        long id = db.addAction(canceled);
        soap.onNewAction();
        Map<String, String> sent = awaitAction("T200", "TOUR_CANCELED");
        // DeviceActionID must be the row id that addAction returned, and IMEI the host's device
        // id.
        assertEquals(String.valueOf(id), sent.get("DeviceActionID"));
        assertEquals(Host.DEVICE_ID, sent.get("IMEI"));
        // Up to 20 rounds of 100 ms for the sent action to be marked reported in the DB.
        for (int i = 0; i < 20 && !db.getUnreportedActions().isEmpty(); i++)
            host.run(100);
        assertTrue(db.getUnreportedActions().isEmpty());
        String chat = "";
        for (com.dalvolio.oner.lifa.plugin.SendObject queued : db.getAllToSend())
            chat += queued.toSend;
        // The queued chat carries the device id where the gate id placeholder was, and the cancel
        // text includes the action's Remarks.
        assertTrue(chat, chat.contains("FRCMD," + Host.DEVICE_ID + ",_ReceiveChatText,,") && chat.contains("Tour T200 abgebrochen. Grund: Road closed"));
        assertNull(db.getTour("T200"));
    }
}
