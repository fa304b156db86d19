/*
 * Runs an asynchronous product-details query whose result goes to ProductDetailsLauncher, which
 * launches the purchase tagged with sku and transaction id; nothing runs without a billing client.
 */
package tortafen.octomobsdk.features.billing

import com.android.billingclient.api.QueryProductDetailsParams

internal class QueryProductDetailsTask(
    private val pay: Pay,
    private val paramsBuilder: QueryProductDetailsParams.Builder,
    private val sku: String,
    private val transactionId: Long
) {
    fun execute() {
        pay.billingClient?.queryProductDetailsAsync(
            paramsBuilder.build(),
            ProductDetailsLauncher(pay, sku, transactionId)
        )
    }
}
