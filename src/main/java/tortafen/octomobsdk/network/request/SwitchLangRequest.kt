/*
 * Request body carrying the language code to switch the player to.
 */
package tortafen.octomobsdk.network.request

import com.google.gson.annotations.SerializedName

data class SwitchLangRequest(
    @SerializedName("lang")
    val lang: String
)
