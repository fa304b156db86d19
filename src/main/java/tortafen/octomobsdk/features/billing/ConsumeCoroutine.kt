package tortafen.octomobsdk.features.billing

import com.android.billingclient.api.Purchase
import tortafen.octomobsdk.events.sendAnalyticEvent

/**
 * Reports which server transaction a purchase sent for consuming belongs to.
 */
internal suspend fun consumeCoroutine(transactionId: Long?, purchase: Purchase?, @Suppress("UNUSED_PARAMETER") pay: Pay) {
    sendAnalyticEvent("google_billing_consume_started", mapOf("transaction_id" to transactionId, "purchase_token" to purchase?.purchaseToken))
}
