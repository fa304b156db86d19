/*
 * Plain data for one language choice: an optional flag drawable id and the language code it shows.
 */
package tortafen.octomobsdk.ui.langselector

data class LanguageItem(
    val icon: Int?,
    val countryCode: String
) {
    override fun hashCode(): Int {
        return countryCode.hashCode() * 31 + (icon?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "Language(countryCode=$countryCode, icon=$icon)"
    }
}
