/*
 * Exception raised when a route file cannot be loaded. The code and description come from
 * arguments, a Bundle, or a wrapped RemoteException.
 */
package com.brilabex.sdk.remoteapi.exception;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Thrown when <code>LoadRoute</code> is not successful due invalid route file.
 */

public class LoadRouteException extends GeneralException {

    public LoadRouteException(Bundle exception) {
        super(exception);
    }

    @Override
    public int getCode() {
        return super.getCode();
    }

    public LoadRouteException(int code, String detailMessage) {
        super(code, detailMessage);
    }

    /**
     * Wrapping a RemoteException gives code -1 and the message "Remote Exception".
     */
    public LoadRouteException(RemoteException re) {
        super(re);
    }
}
