/*
 * Stand-in for the missing parts of the Brilabex navigation SDK, which no registry serves: only
 * the members that the SDK files and W4fBrilabexService call, written from those callers.
 */
package com.brilabex.sdk.remoteapi;

import android.os.RemoteException;

import com.brilabex.sdk.remoteapi.exception.GeneralException;

/** Navigation in the navigation app. */
public class ApiNavigation {

    public static void stopNavigation(int timeout) throws GeneralException {
        try {
            Api.value(Api.getInstance().getService().stopNavigation(timeout));
        } catch (RemoteException e) {
            throw new GeneralException(e);
        }
    }

    /** the route's state as JSON: numUnvisited and the waypoints with their realtimeStatus */
    public static String getRouteStatus(int timeout) throws GeneralException {
        try {
            return Api.value(Api.getInstance().getService().getRouteStatus(timeout)).getString("value");
        } catch (RemoteException e) {
            throw new GeneralException(e);
        }
    }
}
