package com.brilabex.sdk.remoteapi.exception;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * General exception which overrides <code>Exception</code> class.
 * This class is parent of several exceptions e.g. {@link LoadRouteException}, which contains
 * error code and description.
 */

public class GeneralException extends Exception {

    private int mCode;

    public GeneralException(int code, String detailMessage) {
        super(detailMessage);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    /**
     * Expects a nested "exception" bundle holding an int "code" and a String "desc".
     */
    public GeneralException(Bundle exception) {
        this(exception.getBundle("exception").getInt("code"), exception.getBundle("exception").getString("desc"));
    }

    /**
     * Code -1 marks a remote call failure, with the RemoteException kept as the cause.
     */
    public GeneralException(RemoteException re) {
        super("Remote Exception", re);
        mCode = -1;
    }
}
