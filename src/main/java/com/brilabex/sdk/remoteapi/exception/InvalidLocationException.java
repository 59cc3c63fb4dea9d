/*
 * Exception for an invalid location passed to the service. It can be built from a code and
 * message, from a Bundle, or by wrapping a RemoteException.
 */
package com.brilabex.sdk.remoteapi.exception;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Thrown whenever invalid location is used in methods in <code>IApiService</code>
 */

public class InvalidLocationException extends GeneralException {

    public InvalidLocationException(int code, String detailMessage) {
        super(code, detailMessage);
    }

    @Override
    public int getCode() {
        return super.getCode();
    }

    /**
     * Reads "code" and "desc" from the nested "exception" bundle.
     */
    public InvalidLocationException(Bundle exception) {
        super(exception);
    }

    public InvalidLocationException(RemoteException re) {
        super(re);
    }
}
