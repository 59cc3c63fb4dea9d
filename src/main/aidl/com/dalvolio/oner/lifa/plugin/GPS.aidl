package com.dalvolio.oner.lifa.plugin;

/** The last GPS fix that GpsService serves. */
interface GPS {
    /** The fix as NMEA-style fields: 0 lat, 1 N/S, 2 lon, 3 E/W, 4 altitude, 5 speed, 6 heading, 7 date, 8 time, 9 valid. */
    String[] getNema();
    /** The fix's GPS time in ms. */
    long getTime();
    /** System time less GPS time in ms. */
    long getShiftTime();
}
