/*
 * Request body reporting the level the player has reached.
 */
package tortafen.octomobsdk.network.request.jsinterface

import com.google.gson.annotations.SerializedName

data class LevelUpRequest(
    @SerializedName("level")
    val level: Int
)
