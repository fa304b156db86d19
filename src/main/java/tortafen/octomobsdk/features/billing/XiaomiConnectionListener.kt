/*
 * Reacts to connection changes of XiaomiOppoPurchaseHelper's client. A successful setup restores
 * the purchases the store still holds and reports it. A failed setup only reports the debug
 * message, with no retry.
 */
package tortafen.octomobsdk.features.billing

import com.xiaomi.billingclient.api.BillingClient
import com.xiaomi.billingclient.api.BillingClientStateListener
import com.xiaomi.billingclient.api.BillingResult
import tortafen.octomobsdk.events.sendAnalyticEvent

/** Restores unfinished purchases once the Xiaomi / OPPO client is set up; reconnects when dropped. */
internal class XiaomiConnectionListener(private val pay: Pay) : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            XiaomiOppoPurchaseHelper.restore(pay)
            sendAnalyticEvent("xiaomi_connect")
        } else {
            sendAnalyticEvent("xiaomi_failed_connect", mapOf("message" to billingResult.debugMessage))
        }
    }

    override fun onBillingServiceDisconnected() {
        sendAnalyticEvent("xiaomi_disconnect")
        // Reconnects with this same listener, so each later successful setup runs the restore
        // again. Nothing happens while the client is null.
        XiaomiOppoPurchaseHelper.client?.startConnection(this)
    }
}
