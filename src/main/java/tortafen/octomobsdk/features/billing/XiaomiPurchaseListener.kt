/*
 * Routes the outcome of a Xiaomi / OPPO billing flow. Returned purchases go to the helper's
 * consume, which completes them. A cancellation or any other failure goes to pay.onErrorProcess
 * with the store's response code.
 */
package tortafen.octomobsdk.features.billing

import android.util.Log
import com.xiaomi.billingclient.api.BillingClient
import com.xiaomi.billingclient.api.BillingResult
import com.xiaomi.billingclient.api.Purchase
import com.xiaomi.billingclient.api.PurchasesUpdatedListener
import tortafen.octomobsdk.events.sendAnalyticEvent
import tortafen.octomobsdk.exceptions.TortaFenException

/** The result of a Xiaomi / OPPO billing flow. */
internal class XiaomiPurchaseListener(private val pay: Pay) : PurchasesUpdatedListener {
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        Log.d("TortaFen.Pay", "Xiaomi purchases updated: $billingResult ${purchases?.joinToString(";") { it.productId }}")
        // An OK code that comes with a null list reaches the last branch and is treated as an
        // error.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            purchases.forEach { XiaomiOppoPurchaseHelper.consume(pay, it) }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Unlike other failures, a cancellation sends no analytics event.
            pay.onErrorProcess(billingResult.responseCode, TortaFenException("User was cancel the payment."))
        } else {
            pay.onErrorProcess(billingResult.responseCode, TortaFenException(billingResult.debugMessage))
            sendAnalyticEvent("xiaomi_billing_error", mapOf("code" to billingResult.responseCode, "message" to billingResult.debugMessage))
        }
    }
}
