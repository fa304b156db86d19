/*
 * Stores which login buttons show and how dialogs are padded, each persisted via Kotpref and
 * reading its declared default until written.
 */
package tortafen.octomobsdk.shared

import com.chibatching.kotpref.KotprefModel

object PrefUI: KotprefModel() {
    var showFBLoginButton by booleanPref(true)
    var showGoogleLoginButton by booleanPref(true)
    var showGooglePlayLoginButton by booleanPref(true)
    var showVKLoginButton by booleanPref(true)
    var showHWLoginButton by booleanPref(false)
    var dialogPaddingSystem by stringPref("shortEdges")
    /**
     * Unset padding sides read as 0.
     */
    var dialogPaddingLeft by intPref()
    var dialogPaddingTop by intPref()
    var dialogPaddingRight by intPref()
    var dialogPaddingBottom by intPref()
}
