package tortafen.octomobsdk.extensions

import com.google.gson.Gson
import com.google.gson.JsonParseException
import tortafen.octomobsdk.network.response.locales.LocalesResponse
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.shared.PrefLocales

/**
 * Looks a phrase up in the downloaded translations for the current language; a phrase with no
 * translation is shown as it is.
 */
object LocalizationHelper {
    fun localize(key: String): String {
        val locales = try {
            Gson().fromJson<Map<String, LocalesResponse>>(PrefLocales.localesMap, LocalesTypeToken().type)
        } catch (e: JsonParseException) {
            null
        }
        return locales?.get(key)?.get(PrefGame.currentLang) ?: key
    }
}
