/*
 * Stand-in for the Brilabex Fleet navigation app, a host program that can't be had here: its
 * service (IApiService) answers from the destination that the app was opened with (a
 * com.brilabex.aura:// view), reports the computed route (event 1105), gives the route's status
 * with the time and distance that it is told are left, and keeps the options that it is given.
 */
package standin;

import android.net.Uri;
import android.os.Bundle;

import com.brilabex.sdk.remoteapi.ApiCallback;
import com.brilabex.sdk.remoteapi.IApiService;
import com.brilabex.sdk.remoteapi.model.Options;
import com.google.gson.Gson;

import java.util.Locale;

public class BrilabexNavigator extends IApiService.Stub {

    private ApiCallback listener;
    private double latitude, longitude;
    private String name;
    private boolean routing = false;
    private int secondsLeft = 0, metersLeft = 0;
    private Bundle options;

    /** the app opened with a view of com.brilabex.aura://coordinate[addr]|lon|lat[|name]|drive */
    public void open(Uri uri) {
        String[] parts = uri.toString().substring("com.brilabex.aura://".length()).split("\\|");
        if (!parts[0].startsWith("coordinate"))
            return;
        longitude = Double.parseDouble(parts[1]);
        latitude = Double.parseDouble(parts[2]);
        name = parts[0].equals("coordinateaddr") ? parts[3] : null;
        routing = true;
        listener.onEvent(1105, "route computed");
    }

    public String destinationName() {
        return name;
    }

    public void setLeft(int seconds, int meters) {
        secondsLeft = seconds;
        metersLeft = meters;
    }

    private static Bundle value(String value) {
        Bundle b = new Bundle();
        b.putString("value", value);
        return b;
    }

    public Bundle getApplicationVersion(int timeout) {
        Bundle b = value("1.0");
        b.putString("build", "stand-in");
        return b;
    }

    public Bundle getUniqueDeviceId(int timeout) {
        return value("BX-STAND-IN");
    }

    public Bundle getMapVersion(String iso3, int timeout) {
        return value(iso3 + " 2026.1");
    }

    public Bundle stopNavigation(int timeout) {
        routing = false;
        return new Bundle();
    }

    public Bundle getRouteStatus(int timeout) {
        if (!routing)
            return value("{\"numUnvisited\":\"0\",\"waypoints\":[]}");
        return value(String.format(Locale.US, "{\"numUnvisited\":\"1\",\"waypoints\":[{\"waypointId\":\"1\",\"lat\":%d,\"lon\":%d,"
                + "\"realtimeStatus\":{\"status\":\"unvisited\",\"distanceRemaining\":%d,\"timeRemaining\":%d}}]}",
                Math.round(latitude * 100000), Math.round(longitude * 100000), metersLeft, secondsLeft));
    }

    /** the options last set, as JSON; none before */
    @Override
    public Bundle E(int reserved) {
        return value(options == null ? "{}" : new Gson().toJson(Options.readBundle(options)));
    }

    @Override
    public Bundle T0(Bundle options, int reserved) {
        this.options = new Bundle(options);
        Bundle b = new Bundle();
        b.putBundle("value", options);
        return b;
    }

    public void setEventListener(ApiCallback listener) {
        this.listener = listener;
    }
}
