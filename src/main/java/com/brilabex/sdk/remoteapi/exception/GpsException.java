package com.brilabex.sdk.remoteapi.exception;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Thrown when <code>GetGpsPostion</code> failed to acquire a new GPS location fix.
 */

public class GpsException extends GeneralException {

    /**
     * The Bundle and RemoteException constructors follow the same rules as GeneralException.
     */
    public GpsException(int code, String detailMessage) {
        super(code, detailMessage);
    }

    /**
     * Adds no behavior. The code is returned unchanged.
     */
    @Override
    public int getCode() {
        return super.getCode();
    }

    public GpsException(Bundle exception) {
        super(exception);
    }

    public GpsException(RemoteException re) {
        super(re);
    }
}
