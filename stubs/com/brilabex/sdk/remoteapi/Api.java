/*
 * Stand-in for the missing parts of the Brilabex navigation SDK, which no registry serves: only
 * the members that the SDK files and W4fBrilabexService call, written from those callers.
 */
package com.brilabex.sdk.remoteapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.brilabex.sdk.remoteapi.exception.GeneralException;
import com.brilabex.sdk.remoteapi.model.NaviVersion;

/** The link to the navigation app's service. */
public class Api {

    private static Api instance = null;

    private final Context context;
    private final String packageName;
    private final String serviceName;
    private final ApiCallback callback;
    private IApiService service = null;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IApiService.Stub.asInterface(binder);
            try {
                service.setEventListener(callback);
            } catch (RemoteException e) {
                return;
            }
            callback.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            callback.onServiceDisconnected();
        }
    };

    private Api(Context context, String packageName, String serviceName, ApiCallback callback) {
        this.context = context;
        this.packageName = packageName;
        this.serviceName = serviceName;
        this.callback = callback;
    }

    public static void init(Context context, String packageName, String serviceName, ApiCallback callback) {
        instance = new Api(context, packageName, serviceName, callback);
    }

    public static Api getInstance() {
        return instance;
    }

    public void connect() {
        context.bindService(new Intent().setClassName(packageName, serviceName), connection, Context.BIND_AUTO_CREATE);
    }

    public IApiService getService() {
        return service;
    }

    /** the "value" of a reply, or the GeneralException that it carries */
    static Bundle value(Bundle reply) throws GeneralException {
        if (reply.containsKey("exception"))
            throw new GeneralException(reply);
        return reply;
    }

    public static NaviVersion getApplicationVersion(int timeout) throws GeneralException {
        try {
            Bundle reply = value(getInstance().getService().getApplicationVersion(timeout));
            return new NaviVersion(reply.getString("build"), reply.getString("value"));
        } catch (RemoteException e) {
            throw new GeneralException(e);
        }
    }

    public static String getUniqueDeviceId(int timeout) throws GeneralException {
        try {
            return value(getInstance().getService().getUniqueDeviceId(timeout)).getString("value");
        } catch (RemoteException e) {
            throw new GeneralException(e);
        }
    }

    public static String getMapVersion(String iso3, int timeout) throws GeneralException {
        try {
            return value(getInstance().getService().getMapVersion(iso3, timeout)).getString("value");
        } catch (RemoteException e) {
            throw new GeneralException(e);
        }
    }
}
