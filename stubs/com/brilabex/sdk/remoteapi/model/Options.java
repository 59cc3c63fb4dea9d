/*
 * Stand-in for the missing parts of the Brilabex navigation SDK, which no registry serves: only
 * the members that the SDK files and W4fBrilabexService call, written from those callers.
 */
package com.brilabex.sdk.remoteapi.model;

import android.os.Bundle;

/** The navigation app's options that LiFa sets: the truck's attributes. */
public class Options {

    public int bUseTruckAtt;
    public int nTruckLenght;
    public int nTruckWeightTotal;

    public static Bundle writeBundle(Options options) {
        Bundle b = new Bundle();
        b.putInt("bUseTruckAtt", options.bUseTruckAtt);
        b.putInt("nTruckLenght", options.nTruckLenght);
        b.putInt("nTruckWeightTotal", options.nTruckWeightTotal);
        return b;
    }

    public static Options readBundle(Bundle b) {
        Options options = new Options();
        if (b != null) {
            options.bUseTruckAtt = b.getInt("bUseTruckAtt");
            options.nTruckLenght = b.getInt("nTruckLenght");
            options.nTruckWeightTotal = b.getInt("nTruckWeightTotal");
        }
        return options;
    }
}
