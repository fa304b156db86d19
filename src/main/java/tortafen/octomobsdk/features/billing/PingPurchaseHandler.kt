package tortafen.octomobsdk.features.billing

import retrofit2.Response
import tortafen.octomobsdk.events.sendAnalyticEvent
import tortafen.octomobsdk.shared.PrefAnalytics

internal class PingPurchaseHandler(
    private val purchaseToken: String,
    private val pay: Pay,
    private val transactionId: Long
) {
    /**
     * Any response that reaches here (CommonInterceptor turns a non-2xx answer into an error first)
     * removes the pending entry keyed as token + TRANS_DELIMITER + transaction id.
     */
    operator fun invoke(it: Response<*>) {
        PrefAnalytics.pingPurchaseTokens
            .remove("$purchaseToken${pay.TRANS_DELIMITER}$transactionId")
        sendAnalyticEvent(
            eventName = "billing_ping_purchase_ok",
            data = mapOf(
                "purchase_token" to purchaseToken
            )
        )
    }
}
