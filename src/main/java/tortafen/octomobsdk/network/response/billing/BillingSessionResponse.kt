package tortafen.octomobsdk.network.response.billing

import com.google.gson.annotations.SerializedName

/**
 * A payment session: its id, and the pack the server picked for the requested sku.
 */
data class BillingSessionResponse(
    @SerializedName("id")
    val id: String = "",
    @SerializedName("selected_pack")
    val selectedPack: Pack? = null
)
