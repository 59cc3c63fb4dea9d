/*
 * Exception for an invalid name passed to the service. It carries a code and message taken
 * directly, from a Bundle, or from a RemoteException.
 */
package com.brilabex.sdk.remoteapi.exception;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Thrown whenever invalid name is used in methods in <code>IApiService</code>
 */

public class InvalidNameException extends GeneralException {

    public InvalidNameException(int code, String detailMessage) {
        super(code, detailMessage);
    }

    @Override
    public int getCode() {
        return super.getCode();
    }

    /**
     * Both values come from the "exception" sub-bundle, under the keys "code" and "desc".
     */
    public InvalidNameException(Bundle exception) {
        super(exception);
    }

    public InvalidNameException(RemoteException re) {
        super(re);
    }
}
