/*
 * The store-neutral purchase record and its two states. Google Play purchases fill it through
 * mapTransaction, while the Samsung and Xiaomi helpers build it directly with named arguments.
 */
package tortafen.octomobsdk.features.billing

import com.android.billingclient.api.Purchase
import java.util.Date

enum class PurchaseState { PurchasedSuccessfully, Pending }

/**
 * A store-neutral purchase record handed to the game in onPurchased.
 */
data class Transaction(
    var responseData: String? = null,
    var signature: String? = null,
    var orderId: String? = null,
    var productId: String? = null,
    var purchaseTime: Date? = null,
    var purchaseState: PurchaseState? = null,
    var developerPayload: String? = null,
    var purchaseToken: String? = null,
    var acknowledged: Boolean? = null,
) {
    /**
     * Overwrites this instance's fields in place and returns the same object. When a purchase
     * lists several products, only the first is kept, and none gives a null productId.
     */
    fun mapTransaction(purchase: Purchase): Transaction {
        responseData = purchase.originalJson
        signature = purchase.signature
        orderId = purchase.orderId
        productId = purchase.products.firstOrNull()
        purchaseTime = Date(purchase.purchaseTime)
        // Any other Play state, such as an unspecified one, maps to null.
        purchaseState = when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> PurchaseState.PurchasedSuccessfully
            Purchase.PurchaseState.PENDING -> PurchaseState.Pending
            else -> null
        }
        developerPayload = purchase.developerPayload
        purchaseToken = purchase.purchaseToken
        acknowledged = purchase.isAcknowledged
        return this
    }
}
