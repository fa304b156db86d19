/*
 * Takes product details from a Google Play Billing query and copies each matching product's
 * one-time offer currency and price onto every pack with the same packId. It then saves the whole
 * pack list as JSON in PrefGame.payablePacks. The packs are changed in place and saved even when
 * no details came back.
 */
package tortafen.octomobsdk.features.billing

import android.util.Log
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.QueryProductDetailsResult
import com.google.gson.Gson
import tortafen.octomobsdk.network.response.billing.Pack
import tortafen.octomobsdk.shared.PrefGame

internal class PacksUpdateListener(private val packs: List<Pack>) : ProductDetailsResponseListener {
    override fun onProductDetailsResponse(
        billingResult: BillingResult,
        productDetailsResult: QueryProductDetailsResult,
    ) {

        productDetailsResult.productDetailsList?.forEach { details ->
            packs.filter { it.packId == details.productId }.forEach { pack ->

                val oneTimePurchaseOfferDetails = details.oneTimePurchaseOfferDetails
                oneTimePurchaseOfferDetails?.also {

                    pack.price?.currency = it.priceCurrencyCode
                    if (it.priceAmountMicros > 0)
                        // Micros are millionths, so 1990000 becomes 1.99; a zero amount keeps the
                        // previous amount.
                        pack.price?.amount = it.priceAmountMicros / 1000000.0
                }
            }
        }

        PrefGame.payablePacks = Gson().toJson(packs)
        Log.i("Pay", "packs was updated")
    }
}
