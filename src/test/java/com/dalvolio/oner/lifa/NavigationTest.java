/*
 * Tests hand a stop of tour T300 from the app's navigation services to the navigation apps in the
 * standin classes, then check that the ETA comes back on two paths. One path is a map that the ETA
 * service posts to DispatchServer. The other is a NaviBackgroundService broadcast, whose values
 * the listener adds to `reported`. PTV and Brilabex are reached as binders registered at their
 * components. MapTrip is reached through Robolectric shadows. setUp stores the dispatch URL, binds
 * W4fEtaService, gives a GPS fix, saves the two-stop tour and clears the navigation cache, all
 * before the services run.
 */
package com.dalvolio.oner.lifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalvolio.oner.lifa.db.DBShare;
import com.dalvolio.oner.lifa.delivery.deliverydataprovider.W4fEtaService;
import com.dalvolio.oner.lifa.delivery.navigation_api.W4fToNaviService;
import com.dalvolio.oner.lifa.delivery.navigation_api.brilabex.W4fBrilabexService;
import com.dalvolio.oner.lifa.delivery.navigation_api.maptrip.W4fMaptripService;
import com.dalvolio.oner.lifa.delivery.navigation_api.ptv.W4fPtvService;
import com.dalvolio.oner.lifa.delivery.shared.DBTour;
import com.dalvolio.oner.lifa.delivery.shared.DBTourposition;
import com.dalvolio.oner.lifa.delivery.shared.DeliveryNaviBroadcastReceiver;
import com.dalvolio.oner.lifa.delivery.shared.DeliveryNaviListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.BrilabexNavigator;
import standin.DispatchServer;
import standin.MaptripBridge;
import standin.PtvNavigator;

/** The hand-off of a tour destination to the navigation apps' stand-ins, and their ETA back. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Collects the ETA maps that arrive at delivery_fleet_url; each test reads them through
     * `etas()`.
     */
    private DispatchServer dispatch;
    private Host host;
    private DBShare.DbBinder db;
    /** what came back to the screen: meters and seconds to go, and the vehicle's latitude */
    private final List<double[]> reported = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        dispatch = new DispatchServer();
        host = new Host(null);
        db = host.db();
        // The ETA service posts to this URL.
        db.putString("delivery_fleet_url", dispatch.url());
        // Bound with no action, so only binds by component reach it.
        host.bindable(W4fEtaService.class);
        // The MapTrip test expects the reported latitude to be this fix's 53.5.
        host.gpsFix(53.5, 10.0);
        // Stop 1 is at 53.55/9.99 and stop 2 at 53.45/10.05. The tests tell the destinations apart
        // by these float latitudes, with a tolerance of 0.001.
        DBTour tour = new DBTour();
        tour.TourNr = "T300";
        DBTourposition stop = new DBTourposition();
        stop.TourNr = "T300";
        stop.SerialNr = 1;
        stop.Name1 = "Bakery Nord";
        stop.Street = "Hafenstr. 4";
        stop.City = "Hamburg";
        stop.Latitude = 53.55f;
        stop.Longitude = 9.99f;
        DBTourposition next = new DBTourposition();
        next.TourNr = "T300";
        next.SerialNr = 2;
        next.Name1 = "Mill Sued";
        next.City = "Hamburg";
        next.Latitude = 53.45f;
        next.Longitude = 10.05f;
        tour.Positions = new ArrayList<>();
        tour.Positions.add(stop);
        tour.Positions.add(next);
        db.saveTour(tour);
        // The first test has to clear this cache after each install before detection changes, so
        // it is cleared here too, keeping an earlier detection from carrying over.
        W4fToNaviService.resetNaviCache();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The values are stored as meters, then seconds, then latitude, which is not the order of
        // the listener's arguments.
        host.app.registerReceiver(new DeliveryNaviBroadcastReceiver(new DeliveryNaviListener() {
            @Override
            public void statusInfo(double latitude, double longitude, double metersToDestination, double remainingTimeInSeconds) {
                reported.add(new double[]{metersToDestination, remainingTimeInSeconds, latitude});
            }
        }), new IntentFilter("NaviBackgroundService"));
        host.run(500);
    }

    @After
    public void tearDown() {
        host.end();
        dispatch.close();
    }

    /**
     * Polls the dispatch server up to 100 times with 100 ms runs for the first ETA. If none came,
     * `get(0)` fails the test.
     */
    private Map<String, String> awaitEta() throws Exception {
        for (int i = 0; i < 100 && dispatch.etas().isEmpty(); i++)
            host.run(100);
        return dispatch.etas().get(0);
    }

    @Test
    public void theNavigationAppIsChosenInTheCodesOrder() {
        // With no navigation app installed the code is 0.
        assertEquals(0, W4fToNaviService.detectNaviToUse(host.app));
        // The apps pile up, and each newly installed one is expected to win over all earlier ones.
        // With Google Maps and MapTrip installed the result is 4, not 1, and with all five it is
        // 8.
        String[][] apps = {{"com.google.android.apps.maps", "1"}, {"de.velravik.maptrip.navi.license", "4"},
                {"com.brilabex.truck", "2"}, {"com.brilabex.fleet", "3"}, {"com.ptv.navigation.dalvolio", "8"}};
        for (String[] app : apps) {
            host.install(app[0]);
            W4fToNaviService.resetNaviCache();
            assertEquals(app[0], Integer.parseInt(app[1]), W4fToNaviService.detectNaviToUse(host.app));
        }
    }

    @Test
    public void ptvGetsTheDestinationAndItsEtaComesBack() throws Exception {
        host.install("com.ptv.navigation.dalvolio");
        PtvNavigator ptv = new PtvNavigator();
        // Binds to PTV's service without an action get this binder.
        host.bindableAt(new ComponentName("com.ptv.navigation.dalvolio", "com.ptvag.navigation.ri.RIService"), ptv.getBinder());
        Intent bind = new Intent(host.app, W4fPtvService.class);
        W4fToNaviService.NaviBinder navi = (W4fToNaviService.NaviBinder)
                Robolectric.buildService(W4fPtvService.class, bind).create().get().onBind(bind);
        // The call returns false until the service is ready, so it is retried up to 30 times with
        // 100 ms runs in between.
        for (int i = 0; i < 30 && !navi.startNavigationToPosition("T300", 1, true); i++)
            host.run(100);
        for (int i = 0; i < 50 && !ptv.isNavigating(); i++)
            host.run(100);
        assertTrue(ptv.isNavigating());
        // The first station holds the stop's name, and GeoDezPosY holds its latitude, 53.55.
        assertEquals("Bakery Nord", ptv.stations().get(0).getString("Name"));
        assertEquals(53.55, ptv.stations().get(0).getDouble("GeoDezPosY"), 0.001);

        // ETA is in epoch seconds. reportEta(1200, 15000) means 1200 s and 15000 m, so the ETA
        // must be at least now plus 1200, and `reported` gets 15000 m and 1200 s.
        long before = System.currentTimeMillis() / 1000;
        ptv.reportEta(1200, 15000);
        Map<String, String> eta = awaitEta();
        assertEquals("T300", eta.get("TourNr"));
        assertEquals("1", eta.get("SerialNr"));
        assertTrue(Long.parseLong(eta.get("ETA")) >= before + 1200);
        assertEquals(15000, reported.get(0)[0], 0);
        assertEquals(1200, reported.get(0)[1], 0);
    }

    @Test
    public void brilabexGetsTheDestinationAndItsEtaComesBack() throws Exception {
        host.install("com.brilabex.fleet");
        BrilabexNavigator brilabex = new BrilabexNavigator();
        host.bindableAt(new ComponentName("com.brilabex.fleet", "com.brilabex.fleet.BrilabexService"), brilabex);
        Intent bind = new Intent(host.app, W4fBrilabexService.class);
        W4fToNaviService.NaviBinder navi = (W4fToNaviService.NaviBinder)
                Robolectric.buildService(W4fBrilabexService.class, bind).create().get().onBind(bind);
        for (int i = 0; i < 30 && !navi.startNavigationToPosition("T300", 1, true); i++)
            host.run(100);
        // Brilabex gets the destination as the data of a started activity, polled for up to 30
        // runs.
        Intent view = null;
        for (int i = 0; i < 30 && view == null; i++) {
            host.run(100);
            view = shadowOf(host.app).getNextStartedActivity();
        }
        // Set before `open`, so the first report carries 900 s and 11000 m.
        brilabex.setLeft(900, 11000);
        brilabex.open(view.getData());
        assertEquals("Bakery Nord", brilabex.destinationName());

        long before = System.currentTimeMillis() / 1000;
        Map<String, String> eta = awaitEta();
        assertEquals("T300", eta.get("TourNr"));
        assertTrue(Long.parseLong(eta.get("ETA")) >= before + 900);
        assertEquals(11000, reported.get(0)[0], 0);
        assertEquals(900, reported.get(0)[1], 0);
    }

    /**
     * These shadows replace the MapTrip library classes, and MaptripBridge reads and drives their
     * state.
     */
    @Test
    @Config(shadows = {MaptripBridge.ShadowMTIHelper.class, MaptripBridge.ShadowApi.class, MaptripBridge.ShadowLicence.class,
            MaptripBridge.ShadowGeocoder.class, MaptripBridge.ShadowNavigation.class})
    public void maptripGetsEachDestinationOfTheTourAndTheirEtasComeBack() throws Exception {
        host.install("de.velravik.maptrip.navi.license");
        Intent bind = new Intent(host.app, W4fMaptripService.class);
        W4fMaptripService maptrip = Robolectric.buildService(W4fMaptripService.class, bind).create().get();
        W4fToNaviService.NaviBinder navi = (W4fToNaviService.NaviBinder) maptrip.onBind(bind);
        host.run(500);
        // Both stops are sent in turn on the same service, and their ETAs add up in
        // `dispatch.etas()`.
        for (int serial = 1; serial <= 2; serial++) {
            navi.startNavigationToPosition("T300", serial, true);
            // Waits until MapTrip navigates to exactly one destination with this stop's latitude;
            // each idleFor pushes the main looper's clock on by a second.
            for (int i = 0; i < 20 && !(MaptripBridge.isNavigating() && MaptripBridge.destinations().size() == 1
                    && MaptripBridge.destinations().get(0)[0] == (serial == 1 ? 53.55f : 53.45f)); i++) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                host.run(100);
            }
            assertTrue(MaptripBridge.isNavigating());
            assertEquals(serial == 1 ? 53.55 : 53.45, MaptripBridge.destinations().get(0)[0], 0.001);

            // The first drive yields a report with the fix's latitude 53.5 but no new ETA at the
            // dispatch server.
            MaptripBridge.drive(0, 12000);
            host.run(1000);
            assertEquals(serial - 1, dispatch.etas().size());
            assertEquals(53.5, reported.get(reported.size() - 1)[2], 0.001);
            long before = System.currentTimeMillis() / 1000;
            // The expected 1200 s equals 15000 / 12.5, with 15000 m left, and this time an ETA
            // must reach the dispatch server.
            MaptripBridge.drive(12.5, 15000);
            for (int i = 0; i < 100 && dispatch.etas().size() < serial; i++)
                host.run(100);
            Map<String, String> eta = dispatch.etas().get(serial - 1);
            assertEquals("T300", eta.get("TourNr"));
            assertEquals(String.valueOf(serial), eta.get("SerialNr"));
            assertTrue(Long.parseLong(eta.get("ETA")) >= before + 1200);
            assertEquals(15000, reported.get(reported.size() - 1)[0], 0);
            assertEquals(1200, reported.get(reported.size() - 1)[1], 0);
            // Without this reset the second stop's ETA would not be sent within the wait loop.
            maptrip.lastEtaSentTime = 0; // two minutes later, when the next ETA may go
        }
    }
}
