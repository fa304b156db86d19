/*
 * Push token update body; gameUserId is read from PrefSession.gameUserId when the object is built,
 * not when it is serialized.
 */
package tortafen.octomobsdk.network.request.pushes

import com.google.gson.annotations.SerializedName
import tortafen.octomobsdk.shared.PrefSession

data class PushTokenUpdateRequest(
    @SerializedName("push_token")
    val pushToken: String,
    @SerializedName("game_user_id")
    val gameUserId: Long? = PrefSession.gameUserId
)
