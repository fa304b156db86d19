/*
 * Payment session options: the game's transit JSON and the requested sku, both optional.
 */
package tortafen.octomobsdk.network.request.billing

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class BillingOptions(
    @SerializedName("transit")
    val transit: JsonObject? = null,
    @SerializedName("sku")
    val sku: String? = null
)
