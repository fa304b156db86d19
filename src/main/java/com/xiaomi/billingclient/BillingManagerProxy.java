/*
 * Client side of the billing binder interface. Each method writes the interface token and its
 * arguments into a Parcel, runs a synchronous transaction on the remote binder and reads the
 * reply. transact owns both parcels: it always recycles the request parcel. On success it hands
 * the reply to the caller, who must read and recycle it; on failure it recycles the reply before
 * rethrowing.
 */
package com.xiaomi.billingclient;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** Calls the store's billing service through its binder. */
public class BillingManagerProxy implements IBillingManager {
    private final IBinder remote;

    public BillingManagerProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    private Parcel transact(int code, IBinder callback, String... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            for (String arg : args) data.writeString(arg);
            if (callback != null) data.writeStrongBinder(callback);
            remote.transact(code, data, reply, 0);
            // Rethrows an exception the service wrote into the reply, so a remote failure surfaces
            // here instead of as an empty result.
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    @Override
    public int getPluginVersion() throws RemoteException {
        Parcel reply = transact(TRANSACTION_PLUGIN_VERSION, null);
        int version = reply.readInt();
        reply.recycle();
        return version;
    }

    @Override
    public void sendNetData(String data, String target, IBinder callback) throws RemoteException {
        transact(TRANSACTION_NET_DATA, callback, data, target).recycle();
    }

    @Override
    public void sendData(String dataType, String data) throws RemoteException {
        transact(TRANSACTION_SEND_DATA, null, dataType, data).recycle();
    }

    @Override
    public String call(String method, String args) throws RemoteException {
        Parcel reply = transact(TRANSACTION_CALL, null, method, args);
        String answer = reply.readString();
        reply.recycle();
        return answer;
    }
}
