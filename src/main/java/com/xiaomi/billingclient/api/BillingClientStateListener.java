/*
 * Callbacks for BillingClient.startConnection: the setup result and a disconnect notice.
 */
package com.xiaomi.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
