package tortafen.octomobsdk.features.billing

import com.xiaomi.billingclient.api.BillingClient
import com.xiaomi.billingclient.api.BillingFlowParams
import com.xiaomi.billingclient.api.Purchase
import java.util.Date
import tortafen.octomobsdk.events.sendAnalyticEvent
import tortafen.octomobsdk.exceptions.TortaFenException

/**
 * Xiaomi / OPPO store purchases through [client]. The server order id travels as the obfuscated
 * account id and comes back with the purchase as the transaction's developer payload.
 */
internal object XiaomiOppoPurchaseHelper {
    var client: BillingClient? = null

    /** The result comes to XiaomiPurchaseListener. */
    fun purchase(pay: Pay, sku: String, orderId: String) {
        val params = BillingFlowParams.newBuilder()
            .setSku(sku)
            .setObfuscatedAccountId(orderId)
            .build()
        client?.launchBillingFlow(pay.activity, params)
    }

    /** Consumes and completes every purchase the store still holds. */
    fun restore(pay: Pay) {
        client?.queryPurchasesAsync(BillingClient.SkuType.INAPP) { result, purchases ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                sendAnalyticEvent("xiaomi_failed_restore", mapOf("code" to result.responseCode, "message" to result.debugMessage))
                return@queryPurchasesAsync
            }
            purchases.forEach { consume(pay, it) }
            if (purchases.isNotEmpty()) sendAnalyticEvent("xiaomi_restored_products", mapOf("products" to purchases))
        }
    }

    /** Completion (and with it the ping and onPurchased) follows a successful consume only. */
    fun consume(pay: Pay, purchase: Purchase) {
        client?.consumeAsync(purchase.purchaseToken) { result, _ ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                sendAnalyticEvent("xiaomi_consume_error", mapOf("purchase" to purchase.originalJson, "code" to result.responseCode))
                pay.onErrorProcess(result.responseCode, TortaFenException(result.debugMessage))
                return@consumeAsync
            }
            pay.completePurchase(purchase.productId, Transaction(
                responseData = purchase.originalJson,
                orderId = purchase.orderId,
                productId = purchase.productId,
                purchaseTime = Date(purchase.purchaseTime),
                purchaseState = PurchaseState.PurchasedSuccessfully,
                developerPayload = purchase.obfuscatedAccountId,
                purchaseToken = purchase.purchaseToken,
            ))
        }
    }
}
