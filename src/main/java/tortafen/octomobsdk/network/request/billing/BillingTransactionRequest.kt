package tortafen.octomobsdk.network.request.billing

import com.google.gson.annotations.SerializedName

/**
 * nativePayments: the purchase is settled by the SDK's own web checkout, not by a store.
 */
data class BillingTransactionRequest(
    @SerializedName("pack_id")
    val packId: Int,
    @SerializedName("native_payments")
    val nativePayments: Boolean
)
