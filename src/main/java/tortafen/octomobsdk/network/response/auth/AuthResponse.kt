package tortafen.octomobsdk.network.response.auth

import com.google.gson.annotations.SerializedName
import java.util.Date
import tortafen.octomobsdk.shared.PrefSession

/**
 * A platform session: login, registration, guest, social sign-in or token refresh.
 */
data class AuthResponse(
    @SerializedName("auth_token")
    val authToken: String? = null,
    @SerializedName("refresh_token")
    val refreshToken: String? = null,
    /** Lifetime of the auth token in seconds. */
    @SerializedName("exp")
    val exp: Long = 0
) {
    fun save() {
        PrefSession.authToken = authToken
        PrefSession.refreshToken = refreshToken
        PrefSession.exp = exp
        PrefSession.lastAuthTokenRefreshedInSecs = Date().time / 1000
    }
}
