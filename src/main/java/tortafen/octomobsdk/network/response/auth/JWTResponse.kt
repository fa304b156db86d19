/*
 * Response carrying a one-time code, null when the server sends none.
 */
package tortafen.octomobsdk.network.response.auth

import com.google.gson.annotations.SerializedName

data class JWTResponse(
    @SerializedName("one_time_code")
    val oneTimeCode: String? = null
)
