/*
 * Models a server error that Gson reads from the "code" and "msg" keys, and maps known codes to
 * localized user-facing text.
 */
package tortafen.common.network

import com.google.gson.annotations.SerializedName
import tortafen.octomobsdk.extensions.LocalizationHelper

data class ApiError(
    @SerializedName("code")
    var code: Int? = null,

    @SerializedName("msg")
    var msg: String = ""
) {

    companion object {
        /**
         * 1231 has no branch in localizedMessage, so it gets the generic unexpected-error text.
         */
        const val USER_MERGE_CONFLICT_CODE = 1231
    }

    private fun getByLocale(key: String) = LocalizationHelper.localize(key)

    /**
     * Computed on each read. Codes 1300 and 1001 share one message. Any other code, including
     * null, falls to the else branch, which is not localized and embeds the raw code, so a null
     * code gives "Unexpected error. Code null".
     */
    internal val localizedMessage: String get() =
        when(code) {
            1201 -> getByLocale("Such account already exists.")
            1202 -> getByLocale("Nickname already in use.")
            1210 -> getByLocale("Password and confirmation are not the same.")
            1211 -> getByLocale("Incorrect password length (6-20 characters).")
            1212 -> getByLocale("Unexpected password characters.")
            1213 -> getByLocale("Invalid email address.")
            1220 -> getByLocale("Oops! Check email address or password.")
            1221 -> getByLocale("Try social networks auth.")
            1222 -> getByLocale("No user with such email.")
            1225 -> getByLocale("Session expired. Please obtain a new link from RaidCall.")
            1226 -> getByLocale("Broken link. Please obtain a new link from RaidCall.")
            1227 -> getByLocale("Platform user already exists.")
            1300 -> getByLocale("Fill all required fields, please.")
            1001 -> getByLocale("Fill all required fields, please.")

            else -> ("Unexpected error. Code $code")
        }
}
