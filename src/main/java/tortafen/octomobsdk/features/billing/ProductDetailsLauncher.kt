/*
 * Handles the result of the query that QueryProductDetailsTask starts for one purchase. On success
 * it launches the Play billing flow for each returned product, tagged with the sku and transaction
 * id, and sends purchase analytics. An empty result is reported through pay.onErrorProcess. Any
 * other response code is logged and clears pay.isProcessTransaction.
 */
package tortafen.octomobsdk.features.billing

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.QueryProductDetailsResult
import com.devtodev.analytics.external.analytics.DTDAnalytics
import com.devtodev.analytics.external.analytics.DTDCustomEventParameters
import tortafen.octomobsdk.exceptions.TortaFenException

internal class ProductDetailsLauncher(
    private val pay: Pay,
    private val sku: String,
    private val transactionId: Long
) : ProductDetailsResponseListener {
    override fun onProductDetailsResponse(
        billingResult: BillingResult,
        productDetailsResult: QueryProductDetailsResult
    ) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                val productDetailsList = productDetailsResult.productDetailsList
                // A null list and an empty list are treated alike, and both end in the 404 error
                // below.
                if (!productDetailsList.isNullOrEmpty()) {
                    for (productDetails in productDetailsList) {
                        Log.d("TortaFen.Pay", "Purchasing sku ${sku}")
                        val productDetailsParamsList =
                            listOf(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                    .setProductDetails(productDetails)
                                    .build()
                            )

                        // The account and profile ids are set to the same sku:transactionId text,
                        // so sku gems with transaction 42 gives gems:42 for both.
                        val billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .setObfuscatedAccountId("$sku:$transactionId")
                            .setObfuscatedProfileId("$sku:$transactionId")
                            .build()

                        // Launch the billing flow
                        pay.billingClient?.launchBillingFlow(
                            pay.activity,
                            billingFlowParams
                        )

                        // Analytics go out as soon as the flow is launched, not after the purchase
                        // completes, and only for products with one-time offer details; other
                        // products send nothing.
                        productDetails.oneTimePurchaseOfferDetails?.let { price ->
                            val params = DTDCustomEventParameters()
                            params.add("productId", productDetails.productId)
                            params.add("type", "inapp")
                            params.add("count", 1L)
                            // priceAmountMicros counts millionths of the currency unit, so 1990000
                            // becomes 1.99. The same figure feeds both analytics calls.
                            params.add("price", price.priceAmountMicros / 1e6)
                            params.add("currency", price.priceCurrencyCode)
                            DTDAnalytics.customEvent("inAppPurchase", params)
                            DTDAnalytics.realCurrencyPayment(
                                productDetails.productId,
                                price.priceAmountMicros / 1e6,
                                price.priceCurrencyCode,
                                productDetails.title
                            )

                        }
                    }
                } else {
                    // The error code and message are fixed, so the caller cannot tell a null list
                    // from an empty one.
                    pay.onErrorProcess(
                        errorCode = 404,
                        error = TortaFenException("Cannot find any of sku on Google Play")
                    )
                }
            }

            else -> {
                // Only this branch resets isProcessTransaction; the OK branches leave it as it
                // was.
                Log.e("TortaFen.Pay", debugMessage)
                pay.isProcessTransaction = false
            }
        }
    }
}
