package tortafen.octomobsdk.network.request.billing

import com.google.gson.annotations.SerializedName

/**
 * The server order (transaction) id that the store purchase carries.
 */
data class BillingTransactionResponse(
    @SerializedName("id")
    val id: Long? = null
)
