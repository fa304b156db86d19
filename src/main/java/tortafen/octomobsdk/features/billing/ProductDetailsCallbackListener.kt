/*
 * Turns a product-details result straight into Play billing flows, one per returned product, and
 * passes each launch result to the optional callback.
 */
package tortafen.octomobsdk.features.billing

import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.QueryProductDetailsResult

internal class ProductDetailsCallbackListener(
    private val pay: Pay,
    private val callback: ((BillingResult?) -> Unit)?
) : ProductDetailsResponseListener {
    override fun onProductDetailsResponse(
        billingResult: BillingResult,
        productDetailsResult: QueryProductDetailsResult
    ) {
        // The billingResult status is never checked; a null or empty list launches nothing and
        // never calls the callback, while several products mean several launches and callbacks.
        productDetailsResult.productDetailsList?.forEach { productDetails ->
            val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build()

            val flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(productDetailsParams))
                .build()

            // Without a billing client the launch is skipped and the callback receives null.
            val result = pay.billingClient?.launchBillingFlow(pay.activity, flowParams)
            callback?.invoke(result)
        }
    }
}
