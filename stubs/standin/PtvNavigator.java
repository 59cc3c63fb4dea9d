/*
 * Stand-in for the PTV Navigator app, a host program that can't be had here: its remote interface
 * (RIService) as a Messenger that answers each request OK, keeps the stations it is given, starts
 * navigation to them, and reports ETAs (event 2, navi info) to the registered listener. It has no
 * map: a geocode request is answered "address not found" (103).
 */
package standin;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PtvNavigator {

    private final List<Bundle> stations = new ArrayList<>();
    private final Map<Integer, Messenger> listeners = new HashMap<>();
    private boolean navigating = false;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message request) {
            Message reply = Message.obtain(null, request.what, 0, 0);
            switch (request.what) {
                case 100: stations.add(new Bundle(request.getData())); break;
                case 101: stations.clear(); break;
                case 300: navigating = !stations.isEmpty(); reply.arg1 = navigating ? 0 : 200; break;
                case 305: navigating = false; break;
                case 500: reply.arg1 = 103; break; // geocode: this stand-in has no map, so no address is found
                case 701: listeners.put(request.getData().getInt("EventType"), request.replyTo);
                    reply.getData().putInt("EventType", request.getData().getInt("EventType"));
                    break;
                case 1001: reply.getData().putString("Version", "stand-in 1.0"); break;
            }
            send(request.replyTo, reply);
        }
    });

    public IBinder getBinder() {
        return messenger.getBinder();
    }

    /** the stations it was given, each as the Bundle it got */
    public List<Bundle> stations() {
        return new ArrayList<>(stations);
    }

    public boolean isNavigating() {
        return navigating;
    }

    /** the navi info event for the first station: time and distance still to go */
    public void reportEta(long seconds, long meters) {
        Message event = Message.obtain(null, 703, 0, 0);
        event.getData().putInt("EventType", 2);
        event.getData().putLong("TimeToDestination", seconds);
        event.getData().putLong("DistToDestination", meters);
        event.getData().putString("DestinationName", stations.get(0).getString("Name"));
        send(listeners.get(2), event);
    }

    private static void send(Messenger to, Message message) {
        try {
            if (to != null)
                to.send(message);
        } catch (RemoteException e) {
            // the client is gone
        }
    }
}
