package tortafen.octomobsdk.network.request

import com.google.gson.annotations.SerializedName

/**
 * Social sign-in: the provider's token and account id; force is true after a confirmed merge.
 */
data class SocialLoginRequest(
    @SerializedName("access_token")
    var accessToken: String? = null,
    @SerializedName("external_id")
    var externalId: String? = null,
    @SerializedName("force")
    var force: Boolean = false
)
