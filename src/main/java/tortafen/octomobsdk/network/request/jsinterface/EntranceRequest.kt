/*
 * Request body reporting the player's nickname, sent under the key nickname.
 */
package tortafen.octomobsdk.network.request.jsinterface

import com.google.gson.annotations.SerializedName

data class EntranceRequest(
    @SerializedName("nickname")
    val nikname: String
)
