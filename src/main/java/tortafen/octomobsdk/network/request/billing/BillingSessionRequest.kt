/*
 * Payment session request body; options default to an empty BillingOptions.
 */
package tortafen.octomobsdk.network.request.billing

import com.google.gson.annotations.SerializedName

data class BillingSessionRequest(
    @SerializedName("options")
    val options: BillingOptions = BillingOptions()
)
