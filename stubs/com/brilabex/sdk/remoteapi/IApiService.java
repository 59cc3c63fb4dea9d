/*
 * Stand-in for the missing parts of the Brilabex navigation SDK, which no registry serves: only
 * the members that the SDK files and W4fBrilabexService call, written from those callers.
 */
package com.brilabex.sdk.remoteapi;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The navigation app's service. Each call answers a Bundle with its "value", or with "exception"
 * where it fails; the one-letter calls are those of the SDK files.
 */
public interface IApiService extends IInterface {

    Bundle Y(int a, int b) throws RemoteException;
    Bundle L(int a) throws RemoteException;
    Bundle O(boolean a, int b) throws RemoteException;
    Bundle W(String a, int b) throws RemoteException;
    Bundle[] y(boolean a, int b) throws RemoteException;
    Bundle u(int[] a, int b) throws RemoteException;
    Bundle x(String a, boolean b, boolean c, int d) throws RemoteException;
    Bundle R(String a, int b) throws RemoteException;
    Bundle E(int a) throws RemoteException;
    Bundle I(int a) throws RemoteException;
    Bundle H0(int a) throws RemoteException;
    Bundle x0(String a, int b) throws RemoteException;
    Bundle r1(String a, int b, boolean c, int d) throws RemoteException;
    Bundle g1(String a, String b, int c) throws RemoteException;
    Bundle O0(int[] a, int b, int c) throws RemoteException;
    Bundle f1(int[] a, int b) throws RemoteException;
    Bundle q0(String a, int b) throws RemoteException;
    Bundle f0(String a, int b) throws RemoteException;
    Bundle D0(int a) throws RemoteException;
    Bundle y0(String a, int b) throws RemoteException;
    Bundle c1(int a) throws RemoteException;
    Bundle o0(int a) throws RemoteException;
    Bundle h0(String a, String b, int c) throws RemoteException;
    Bundle i0(int a) throws RemoteException;
    Bundle w1(int[] a, int b) throws RemoteException;
    Bundle[] C0(String a, boolean b, boolean c, int d) throws RemoteException;
    Bundle T0(Bundle a, int b) throws RemoteException;
    Bundle Q0(String a, int b) throws RemoteException;

    Bundle getApplicationVersion(int timeout) throws RemoteException;
    Bundle getUniqueDeviceId(int timeout) throws RemoteException;
    Bundle getMapVersion(String iso3, int timeout) throws RemoteException;
    Bundle stopNavigation(int timeout) throws RemoteException;
    Bundle getRouteStatus(int timeout) throws RemoteException;
    void setEventListener(ApiCallback listener) throws RemoteException;

    /** a service in this process; the calls it does not serve answer with "exception" */
    abstract class Stub extends Binder implements IApiService {

        private static final String DESCRIPTOR = "com.brilabex.sdk.remoteapi.IApiService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IApiService asInterface(IBinder binder) {
            // A binder from another process gives null here, unlike AIDL-generated stubs, which
            // wrap it in a proxy.
            return binder == null ? null : (IApiService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        protected static Bundle unsupported() {
            Bundle b = new Bundle();
            b.putString("exception", "not supported");
            return b;
        }

        public Bundle Y(int a, int b) { return unsupported(); }
        public Bundle L(int a) { return unsupported(); }
        public Bundle O(boolean a, int b) { return unsupported(); }
        public Bundle W(String a, int b) { return unsupported(); }
        public Bundle[] y(boolean a, int b) { return new Bundle[]{unsupported()}; }
        public Bundle u(int[] a, int b) { return unsupported(); }
        public Bundle x(String a, boolean b, boolean c, int d) { return unsupported(); }
        public Bundle R(String a, int b) { return unsupported(); }
        public Bundle E(int a) { return unsupported(); }
        public Bundle I(int a) { return unsupported(); }
        public Bundle H0(int a) { return unsupported(); }
        public Bundle x0(String a, int b) { return unsupported(); }
        public Bundle r1(String a, int b, boolean c, int d) { return unsupported(); }
        public Bundle g1(String a, String b, int c) { return unsupported(); }
        public Bundle O0(int[] a, int b, int c) { return unsupported(); }
        public Bundle f1(int[] a, int b) { return unsupported(); }
        public Bundle q0(String a, int b) { return unsupported(); }
        public Bundle f0(String a, int b) { return unsupported(); }
        public Bundle D0(int a) { return unsupported(); }
        public Bundle y0(String a, int b) { return unsupported(); }
        public Bundle c1(int a) { return unsupported(); }
        public Bundle o0(int a) { return unsupported(); }
        public Bundle h0(String a, String b, int c) { return unsupported(); }
        public Bundle i0(int a) { return unsupported(); }
        public Bundle w1(int[] a, int b) { return unsupported(); }
        public Bundle[] C0(String a, boolean b, boolean c, int d) { return new Bundle[]{unsupported()}; }
        public Bundle T0(Bundle a, int b) { return unsupported(); }
        public Bundle Q0(String a, int b) { return unsupported(); }
    }
}
