/*
 * Stand-in for the missing parts of the Brilabex navigation SDK, which no registry serves: only
 * the members that the SDK files and W4fBrilabexService call, written from those callers.
 */
package com.brilabex.sdk.remoteapi;

/** What the navigation app reports: its events (ApiEvents codes) and the link's state. */
public abstract class ApiCallback {

    public abstract void onEvent(int event, String data);

    public abstract void onServiceConnected();

    public abstract void onServiceDisconnected();
}
