package tortafen.octomobsdk.features.billing

import android.util.Log
import com.samsung.android.sdk.iap.lib.helper.HelperDefine
import java.util.Date
import tortafen.octomobsdk.events.sendAnalyticEvent
import tortafen.octomobsdk.exceptions.TortaFenException

/**
 * Galaxy Store purchases through pay.samsungBillingClient. The server order id travels as the
 * pass-through parameter and comes back as the transaction's developer payload.
 */
internal object SamsungPurchaseHelper {
    private const val TAG = "TortaFen.Pay"

    /** Consumes and completes every consumable item the store still reports as owned. */
    fun register(pay: Pay) {
        pay.samsungBillingClient?.getOwnedList(HelperDefine.PRODUCT_TYPE_ITEM) { error, owned ->
            if (error.errorCode != HelperDefine.IAP_ERROR_NONE) {
                Log.e(TAG, "Samsung owned list failed: ${error.errorString}")
                return@getOwnedList
            }
            owned.filter { it.isConsumable }.forEach {
                consume(pay, it.itemId, it.purchaseId, it.passThroughParam, it.toString())
            }
            if (owned.isNotEmpty()) sendAnalyticEvent("billing_restored_products", mapOf("products" to owned))
        }
    }

    fun purchase(pay: Pay, sku: String, orderId: String) {
        pay.samsungBillingClient?.startPayment(sku, orderId) { error, purchase ->
            if (error.errorCode == HelperDefine.IAP_ERROR_NONE && purchase != null) {
                consume(pay, purchase.itemId, purchase.purchaseId, purchase.passThroughParam, purchase.toString())
            } else {
                pay.onErrorProcess(error.errorCode, TortaFenException(error.errorString))
            }
        }
    }

    /** Completion (and with it the ping and onPurchased) follows a successful consume only. */
    private fun consume(pay: Pay, sku: String, purchaseId: String, passThrough: String?, data: String) {
        pay.samsungBillingClient?.consumePurchasedItems(purchaseId) { error, _ ->
            if (error.errorCode != HelperDefine.IAP_ERROR_NONE) {
                pay.onErrorProcess(error.errorCode, TortaFenException(error.errorString))
                return@consumePurchasedItems
            }
            pay.completePurchase(sku, Transaction(
                responseData = data,
                productId = sku,
                purchaseTime = Date(),
                purchaseState = PurchaseState.PurchasedSuccessfully,
                developerPayload = passThrough,
                purchaseToken = purchaseId,
            ))
        }
    }
}
