package tortafen.octomobsdk.network.request

import com.google.gson.annotations.SerializedName

/**
 * Email login or registration. force is true when the user has confirmed an account merge.
 */
data class RegisterRequest(
    @SerializedName("password")
    val password: String,
    @SerializedName("email")
    val email: String,
    @SerializedName("force")
    val force: Boolean = false
)
