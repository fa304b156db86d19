package tortafen.octomobsdk.network.request

import com.google.gson.annotations.SerializedName
import tortafen.octomobsdk.shared.PrefGame

/**
 * Guest sign-up body: the player's current language.
 */
data class SendLangRequest(
    @SerializedName("lang")
    val lang: String = PrefGame.currentLang
)
