/*
 * Runs an asynchronous product-details query whose result goes to ProductDetailsCallbackListener,
 * which launches billing flows and reports each launch to the callback; nothing runs without a
 * billing client.
 */
package tortafen.octomobsdk.features.billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryProductDetailsParams

internal class QueryProductDetailsWithCallback(
    private val pay: Pay,
    private val paramsBuilder: QueryProductDetailsParams.Builder,
    private val callback: ((BillingResult?) -> Unit)?
) {
    fun execute() {
        pay.billingClient?.queryProductDetailsAsync(
            paramsBuilder.build(),
            ProductDetailsCallbackListener(pay, callback)
        )
    }
}
