/*
 * Runnable that shows the client's current payment dialog, if any.
 */
package com.iap.common.model;

public final class ShowDialogTask implements Runnable {
    public final XiaomiBillingClient client;

    public ShowDialogTask(XiaomiBillingClient billingClient) {
        this.client = billingClient;
    }

    @Override
    public void run() {
        // The field is read when the task runs, not when it is created, so a dialog cleared in the
        // meantime is not shown.
        if (client.paymentDialog != null) client.paymentDialog.show();
    }
}
