package com.iap.common.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Takes the result of one billing flow (extra "result", JSON), closes the payment page and
 * passes the result to the app. registerReceiver registers it again for the next flow.
 */
public final class BillingBroadcastReceiver extends BroadcastReceiver {
    public final PaymentClient client;

    public BillingBroadcastReceiver(PaymentClient paymentClient) {
        this.client = paymentClient;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        XiaomiBillingClient billingClient = (XiaomiBillingClient) client;
        if (billingClient.paymentDialog != null) {
            billingClient.paymentDialog.dismiss();
            billingClient.paymentDialog = null;
        }
        billingClient.onFlowResult(intent.getStringExtra(XiaomiBillingClient.EXTRA_RESULT));
    }
}
