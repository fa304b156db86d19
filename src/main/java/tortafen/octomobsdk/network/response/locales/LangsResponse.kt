/*
 * Stores the server's language list in PrefGame.supportedLangs.
 */
package tortafen.octomobsdk.network.response.locales

import com.google.gson.annotations.SerializedName
import tortafen.octomobsdk.shared.PrefGame

/**
 * The languages the game offers.
 */
data class LangsResponse(
    @SerializedName("langs")
    val langs: List<String>? = null
) {
    /**
     * A null list leaves the stored languages untouched; an empty list clears them.
     */
    fun saveToPrefs() {
        langs?.let {
            PrefGame.supportedLangs.clear()
            PrefGame.supportedLangs.addAll(it)
        }
    }
}
