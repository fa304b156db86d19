// Stand-in for Google Play's purchase screen (package com.android.vending), which the buy intent of
// InAppBillingService opens for the Billing library's ProxyBillingActivity. It ends as a user
// cancel (unpaid) unless a test sets InAppBillingService.paid; then the purchase is paid, owned by
// the store until consumed, and its data is the screen's result.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        if (InAppBillingService.paid) {
            result.putExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.OK)
                    .putExtra("INAPP_PURCHASE_DATA", InAppBillingService.own(this, getIntent()))
                    .putExtra("INAPP_DATA_SIGNATURE", "");
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED, result.putExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.USER_CANCELED));
        }
        finish();
    }
}
