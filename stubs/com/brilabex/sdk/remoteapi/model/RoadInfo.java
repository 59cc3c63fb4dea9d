/*
 * Stand-in for the missing parts of the Brilabex navigation SDK, which no registry serves: only
 * the members that the SDK files and W4fBrilabexService call, written from those callers.
 */
package com.brilabex.sdk.remoteapi.model;

import android.os.Bundle;

/** The road at a location. */
public class RoadInfo {

    public String roadName;
    public int speedLimit;

    public static RoadInfo readBundle(Bundle b) {
        RoadInfo info = new RoadInfo();
        if (b != null) {
            info.roadName = b.getString("roadName");
            info.speedLimit = b.getInt("speedLimit");
        }
        return info;
    }
}
