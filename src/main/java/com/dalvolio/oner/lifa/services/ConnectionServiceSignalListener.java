/*
 * Callback contract for new-message and answered signals, each taking string content and possibly
 * throwing RemoteException.
 */
package com.dalvolio.oner.lifa.services;

import android.os.RemoteException;

public abstract class ConnectionServiceSignalListener {
    public abstract void signalNewMessage(String content) throws RemoteException;
    public abstract void signalAnswered(String content) throws RemoteException;


}
