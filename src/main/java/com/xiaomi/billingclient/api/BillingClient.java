package com.xiaomi.billingclient.api;

import android.app.Activity;
import android.content.Context;

import com.iap.common.model.XiaomiBillingClient;

/**
 * The store's billing client as apps see it. Its work is done by com.iap.common
 * (XiaomiBillingClient / PaymentClient): bound to the store's billing service, or through the H5
 * page when no service can be bound.
 */
public abstract class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public abstract boolean isReady();

    public abstract void startConnection(BillingClientStateListener listener);

    /** The result comes to the PurchasesUpdatedListener. */
    public abstract void launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void queryPurchasesAsync(String skuType, PurchasesResponseListener listener);

    public abstract void consumeAsync(String purchaseToken, ConsumeResponseListener listener);

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new XiaomiBillingClient(context, listener);
        }
    }
}
