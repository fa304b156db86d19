/*
 * Lifecycle hook tied to one activity. Every event except destruction is ignored. When that
 * activity is destroyed, the hook unregisters itself, clears floatViewEnabled and dismisses any
 * payment dialog that is still open.
 */
package com.iap.common.model;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the activity the client was started from: when it is destroyed, its payment page is
 * closed and the hook removed, so the next activity can be followed.
 */
public final class FloatViewLifecycle implements Application.ActivityLifecycleCallbacks {
    public final PaymentClient client;
    public final Activity activity;

    public FloatViewLifecycle(PaymentClient paymentClient, Activity activity) {
        this.client = paymentClient;
        this.activity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity destroyed) {
        // Compares by identity, so destroying any other activity leaves the hook in place.
        if (destroyed == activity) {
            // Unregistering here means a destroyed activity's hook is not kept alive by the
            // application's callback list.
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            client.floatViewEnabled = false;
            XiaomiBillingClient billingClient = (XiaomiBillingClient) client;
            if (billingClient.paymentDialog != null) {
                // Dismissing before dropping the reference closes the dialog's window, so no
                // dialog is left open over an activity that no longer exists.
                billingClient.paymentDialog.dismiss();
                billingClient.paymentDialog = null;
            }
        }
    }

    @Override
    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity a) {
    }

    @Override
    public void onActivityResumed(Activity a) {
    }

    @Override
    public void onActivityPaused(Activity a) {
    }

    @Override
    public void onActivityStopped(Activity a) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle outState) {
    }
}
