package com.xiaomi.billingclient;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The store's billing service (binder interface "IBillingManager"); BillingManagerProxy calls it over the binder. */
public interface IBillingManager extends IInterface {
    String DESCRIPTOR = "com.xiaomi.billingclient.IBillingManager";
    int TRANSACTION_PLUGIN_VERSION = IBinder.FIRST_CALL_TRANSACTION;
    int TRANSACTION_NET_DATA = IBinder.FIRST_CALL_TRANSACTION + 1;
    int TRANSACTION_SEND_DATA = IBinder.FIRST_CALL_TRANSACTION + 2;
    int TRANSACTION_CALL = IBinder.FIRST_CALL_TRANSACTION + 3;

    /** The service's plugin version. */
    int getPluginVersion() throws RemoteException;

    /** Sends data to a target of the store; the answer comes to the callback binder. */
    void sendNetData(String data, String target, IBinder callback) throws RemoteException;

    /** Telemetry: an event type and its JSON data. */
    void sendData(String dataType, String data) throws RemoteException;

    /** A billing request (method name, JSON arguments); returns the JSON answer. */
    String call(String method, String args) throws RemoteException;
}
