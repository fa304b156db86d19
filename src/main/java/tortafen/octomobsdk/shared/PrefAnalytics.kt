package tortafen.octomobsdk.shared

import com.chibatching.kotpref.KotprefModel

/**
 * - PlatformName: analytics ids and flags, and the purchase tokens still to be pinged or consumed
 */
object PrefAnalytics : KotprefModel() {
    /** "purchaseToken!++!transactionId" entries whose pingback has not succeeded yet. */
    val pingPurchaseTokens by stringSetPref(emptySet())
    val consumingPurchaseTokens by stringSetPref(emptySet())

    /** Set by TortaFen.setM(42). */
    var debugFlag by booleanPref(false)
    /** Set by the long press in the login window. */
    var forceUseDebugProperties by booleanPref(false)
    val debugMode: Boolean get() = debugFlag || forceUseDebugProperties
    var debugEventsEnabled by booleanPref(false)

    var appInstanceId by stringPref("")
    var appsFlyerId by stringPref("")
    var appMetricaDeviceIdHash by nullableStringPref()

    var isFirstOpen by booleanPref(false)
    var langsLoading by booleanPref(false)
    var localesLoaded by booleanPref(false)

    /** True until the first server config has been stored and analytics started. */
    var analyticsPending by booleanPref(true)
    /** Whether a loaded config starts the modules: only while analytics are still pending. */
    val modulesEnabled: Boolean get() = analyticsPending
}
