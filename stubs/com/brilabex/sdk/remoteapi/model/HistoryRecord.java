/*
 * Stand-in for the missing parts of the Brilabex navigation SDK, which no registry serves: only
 * the members that the SDK files and W4fBrilabexService call, written from those callers.
 */
package com.brilabex.sdk.remoteapi.model;

import android.os.Bundle;

/** A destination from the navigation app's history. */
public class HistoryRecord {

    public String name;
    public Position location;

    public static HistoryRecord readBundle(Bundle b) {
        HistoryRecord record = new HistoryRecord();
        record.name = b.getString("name");
        record.location = new Position(b.getInt("lon"), b.getInt("lat"));
        return record;
    }
}
