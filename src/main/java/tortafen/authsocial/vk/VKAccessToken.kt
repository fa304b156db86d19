package tortafen.authsocial.vk

import com.google.gson.annotations.SerializedName

/**
 * What the backend needs to exchange a VK ID authorization code (PKCE) for a token.
 */
class VKAccessToken(
    @SerializedName("code") val code: String,
    @SerializedName("code_verifier") val codeVerifier: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("state") val state: String
)
