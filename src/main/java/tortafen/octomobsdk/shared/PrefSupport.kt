/*
 * Persists support, push-token and payment settings through Kotpref delegates, so each value
 * outlives app restarts once Kotpref is initialised.
 */
package tortafen.octomobsdk.shared

import com.chibatching.kotpref.KotprefModel

object PrefSupport: KotprefModel() {
    var zendeskUrl by nullableStringPref()
    var zendeskClientId by nullableStringPref()
    var zendeskAppId by nullableStringPref()
    /**
     * This is read-only because the delegate returns a mutable set, so callers edit its entries
     * rather than reassign it.
     */
    val zendeskReqsIDsWithSysComment by stringSetPref(emptySet())
    var lastSendedPushToken by nullableStringPref()
    var lastSendedPushTokenUserGUID by longPref()
    var payErrorFallbackUrl by nullableStringPref()
    val preOrderPopupUrls by stringSetPref(emptySet())
    var showProceedButton by booleanPref(true)
    var isFuckGpFullScreen by booleanPref(false)
}
