/*
 * Binder stub for the store service's set-up answer: it reads one string from the parcel and logs
 * it.
 */
package com.iap.common.model;

import android.os.Binder;
import android.os.Parcel;
import android.util.Log;

/** Binder callback through which the store service answers the set-up data. */
public final class NetDataCallback extends Binder {
    public final PaymentClient client;

    public NetDataCallback(PaymentClient paymentClient) {
        this.client = paymentClient;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        // Returning false tells Binder this code is not handled; nothing is written to reply for
        // any code.
        if (code != FIRST_CALL_TRANSACTION) return false;
        Log.d(client.TAG, "netData answer = " + data.readString());
        return true;
    }
}
