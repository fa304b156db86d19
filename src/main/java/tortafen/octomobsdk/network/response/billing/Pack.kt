package tortafen.octomobsdk.network.response.billing

import com.google.gson.annotations.SerializedName

/**
 * A payable pack: the server's pack id, the store product id and its price. Stored as JSON in
 * PrefGame.payablePacks, which the game reads.
 */
data class Pack(
    @SerializedName("id")
    val id: Int? = null,
    @SerializedName("pack_id")
    val packId: String? = null,
    @SerializedName("price")
    val price: Price? = null
) {
    data class Price(
        @SerializedName("currency")
        var currency: String? = null,
        @SerializedName("amount")
        var amount: Double? = null
    )
}
