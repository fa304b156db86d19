/*
 * Pingback body pairing a server transaction id with the store's purchase token.
 */
package tortafen.octomobsdk.network.request.billing

import com.google.gson.annotations.SerializedName

data class BillingPingVerificationRequest(
    @SerializedName("transaction_id")
    val transactionId: Long,
    @SerializedName("purchase_token")
    val purchaseToken: String
)
