/*
 * Exception raised when navigation fails to start. It is built from a code and message, a Bundle,
 * or a RemoteException.
 */
package com.brilabex.sdk.remoteapi.exception;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Thrown when <code>StartNavigation</code> is not successful.
 */

public class NavigationException extends GeneralException {

    public NavigationException(int code, String detailMessage) {
        super(code, detailMessage);
    }

    @Override
    public int getCode() {
        return super.getCode();
    }

    public NavigationException(Bundle exception) {
        super(exception);
    }

    /**
     * Keeps the RemoteException as the cause and sets the code to -1.
     */
    public NavigationException(RemoteException re) {
        super(re);
    }
}
