/*
 * Runs when the bound store service's process dies. It clears billingService, so
 * XiaomiBillingClient's requests fall back to the H5 page, and resets dispatchMode to 0.
 */
package com.iap.common.model;

import android.os.IBinder;
import android.util.Log;

/** The store service died: drop it and tell the app, which may reconnect. */
public final class BinderDeathRecipient implements IBinder.DeathRecipient {
    public final PaymentClient client;

    public BinderDeathRecipient(PaymentClient paymentClient) {
        this.client = paymentClient;
    }

    @Override
    public void binderDied() {
        Log.d(client.TAG, "binderDied");
        client.billingService = null;
        client.dispatchMode = 0;
        XiaomiBillingClient billingClient = (XiaomiBillingClient) client;
        if (billingClient.stateListener != null) {
            // binderDied runs on a binder thread, so the disconnect is posted through mainHandler
            // instead of being called directly.
            client.mainHandler.post(billingClient.stateListener::onBillingServiceDisconnected);
        }
    }
}
