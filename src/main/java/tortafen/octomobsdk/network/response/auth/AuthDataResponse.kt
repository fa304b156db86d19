/*
 * Holds the auth configuration the server returns, filled by Gson through the SerializedName keys,
 * and copies it into the SDK's preference stores. Calling save writes most string credentials
 * encrypted into PrefUser, login-button flags into PrefUI, URLs and behaviour flags into PrefGame
 * and session values into PrefSession. Nested sections such as the updater, action menu, zendesk
 * and paddings store or act on themselves through their own calls. Analytics is initialised only
 * after its tokens and debug flag have been written, and the update check runs later on the main
 * thread.
 */
package tortafen.octomobsdk.network.response.auth

import android.os.Handler
import android.os.Looper
import android.webkit.URLUtil
import com.google.gson.annotations.SerializedName
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.extensions.encrypt
import tortafen.octomobsdk.network.response.auth.inbox.InboxKeys
import tortafen.octomobsdk.shared.PrefAnalytics
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.shared.PrefSession
import tortafen.octomobsdk.shared.PrefUI
import tortafen.octomobsdk.shared.PrefUser

/**
 * Every parameter has a default, so Kotlin gives the class a no-argument constructor and keys
 * missing from the JSON keep those defaults; for example, a response without showHWLoginButton
 * leaves that button hidden while the other login buttons stay shown.
 */
data class AuthDataResponse(
    @SerializedName("FirebaseDatabaseUrl")
    var firebaseDatabaseUrl: String? = null,

    @SerializedName("FirebaseApplicationId")
    var firebaseApplicationId: String? = null,

    @SerializedName("facebookKey")
    var facebookKey: String? = null,

    @SerializedName("googleOAuthWebId")
    var googleOAuthWebId: String? = null,

    @SerializedName("FirebaseClientTokenId")
    var firebaseClientTokenId: String? = null,

    @SerializedName("firebaseProjectID")
    var firebaseProjectID: String? = null,

    @SerializedName("vkKey")
    var vkKey: String? = null,

    @SerializedName("FirebaseApiKey")
    var firebaseApiKey: String? = null,

    @SerializedName("FirebaseStorageBucket")
    var firebaseStorageBucket: String? = null,

    @SerializedName("authAppIdFb")
    var authAppIdFb: String? = null,

    @SerializedName("authAppIdGoogle")
    var authAppIdGoogle: String? = null,

    @SerializedName("authAppIdGooglePlay")
    var authAppIdGooglePlay: String? = null,

    @SerializedName("authAppIdVk")
    var authAppIdVk: String? = null,

    @SerializedName("authAppIdHuawei")
    var authAppIdHuawei: String? = null,

    @SerializedName("googleBillingLicenseKey")
    var googleBillingLicenseKey: String? = null,

    @SerializedName("amplitudeToken")
    var amplitudeToken: String? = null,

    @SerializedName("appsflyerToken")
    var appsflyerToken: String? = null,

    @SerializedName("appsflyerHost")
    var appsflyerHost: String? = null,

    @SerializedName("myTrackerTokenSDK")
    var myTrackerToken: String? = null,

    @SerializedName("mixpanelToken")
    var mixpanelToken: String? = null,

    @SerializedName("appMetricaToken")
    var appMetricaToken: String? = null,

    @SerializedName("showFBLoginButton")
    var showFBLoginButton: Boolean = true,

    @SerializedName("showGoogleLoginButton")
    var showGoogleLoginButton: Boolean = true,

    @SerializedName("showGooglePlayLoginButton")
    var showGooglePlayLoginButton: Boolean = true,

    @SerializedName("showHWLoginButton")
    var showHWLoginButton: Boolean = false,

    @SerializedName("showVKLoginButton")
    var showVKLoginButton: Boolean = true,

    @SerializedName("passwordRestoreURL")
    var passwordRestoreURL: String? = null,

    @SerializedName("isAutoGuestAllowed")
    var isAutoGuestAllowed: Boolean = true,

    @SerializedName("updater")
    var updater: Updater? = null,

    @SerializedName("fuck_gp")
    val fuckGp: FuckGp? = null,

    @SerializedName("allowBackButtonForWebView")
    var allowBackButtonForWebView: Boolean = true,

    @SerializedName("supportURL")
    var supportURL: String? = null,

    @SerializedName("agreementURL")
    var agreementURL: String? = null,

    @SerializedName("communityURL")
    var communityURL: String? = null,

    @SerializedName("actions_menu")
    var actionsMenuResponse: ActionsMenuResponse? = null,

    @SerializedName("zendesk")
    val zendesk: Zendesk? = null,

    @SerializedName("devToDevAppID")
    val devToDevAppID: String? = null,
    @SerializedName("devToDevSecretKey")
    val devToDevSecretKey: String? = null,

    @SerializedName("enable_login_callback")
    val enableLoginCallback: Boolean? = false,

    @SerializedName("xiaomi_webhook_url")
    val xiaomiWebHookURL: String? = null,

    @SerializedName("inbox")
    var inbox: InboxKeys? = null,

    @SerializedName("rustore")
    var ruStore: RuStoreKeys? = null,

    @SerializedName("useNativePayments")
    var useNativePayments: Boolean? = false,

    @SerializedName("edgesPaddings")
    var edgesPaddings: EdgesPaddings? = null,

    @SerializedName("analytics")
    var analytics: AnalyticsConfig? = null,

    @SerializedName("browse_at_start")
    var browseAtStart: BrowseAtStartKeys? = null,
) {
    // Writes each field into its preference object in a fixed order, then triggers analytics
    // setup, the delayed update check and the optional start-up browse; calling it again
    // overwrites the stored values with this response's values.
    internal fun save() {
        // Credentials go through encrypt before storage; a null field skips encrypt through the
        // safe call and is passed to the preference as null.
        PrefUser.firebaseDatabaseUrl = firebaseDatabaseUrl?.encrypt()
        PrefUser.firebaseApiKey = firebaseApiKey?.encrypt()
        PrefUser.firebaseStorageBucket = firebaseStorageBucket?.encrypt()
        PrefUser.firebaseApplicationId = firebaseApplicationId?.encrypt()
        PrefUser.firebaseClientTokenId = firebaseClientTokenId?.encrypt()
        PrefUser.firebaseProjectID = firebaseProjectID?.encrypt()
        PrefUser.facebookKey = facebookKey?.encrypt()
        PrefUser.googleOAuthWebId = googleOAuthWebId?.encrypt()
        // vkKey is stored as a plain number rather than encrypted: null becomes 0, and text that
        // toInt cannot parse throws NumberFormatException before any later preference in this
        // method is written.
        PrefUser.vkKey = vkKey?.toInt() ?: 0
        PrefUser.authAppIdFb = authAppIdFb?.encrypt()
        PrefUser.authAppIdGoogle = authAppIdGoogle?.encrypt()
        PrefUser.authAppIdGooglePlay = authAppIdGooglePlay?.encrypt()
        PrefUser.authAppIdVk = authAppIdVk?.encrypt()
        PrefUser.authAppIdHuawei = authAppIdHuawei?.encrypt()
        PrefUser.googleBillingLicenseKey = googleBillingLicenseKey?.encrypt()
        PrefUser.amplitudeKey = amplitudeToken?.encrypt()
        PrefUser.appsflyerToken = appsflyerToken?.encrypt()
        // Debug events flag from the analytics config
        PrefAnalytics.debugEventsEnabled = analytics?.debugEventsEnabled == true
        // Unlike the neighbouring fields, appsflyerHost is written only when present and
        // unencrypted, so a null host leaves whatever value the preference already had.
        appsflyerHost?.let { PrefUser.appsflyerHost = it }
        PrefUser.myTrackerToken = myTrackerToken?.encrypt()
        PrefUser.mixpanelToken = mixpanelToken?.encrypt()
        PrefUser.appMetricaToken = appMetricaToken?.encrypt()
        PrefUser.devToDevAppID = devToDevAppID?.encrypt()
        PrefUser.devToDevSecretKey = devToDevSecretKey?.encrypt()
        PrefUser.ruStoreAppId = ruStore?.applicationId?.encrypt()
        // Without a rustore section or deep-link scheme, the scheme falls back to the fixed value
        // "octoscheme".
        PrefUser.ruStoreScheme = ruStore?.deepLinkScheme ?: "octoscheme"
        // The nullable flag is compared with true so both null and false store false.
        PrefUser.useNativePayments = useNativePayments == true

        // Login-button visibility flags are copied unencrypted, keeping the constructor defaults
        // when the JSON omitted them.
        PrefUI.showFBLoginButton = showFBLoginButton
        PrefUI.showGoogleLoginButton = showGoogleLoginButton
        PrefUI.showGooglePlayLoginButton = showGooglePlayLoginButton
        PrefUI.showVKLoginButton = showVKLoginButton
        PrefUI.showHWLoginButton = showHWLoginButton

        // These URLs and flags are stored as plain values, with null passed through unchanged.
        PrefGame.passwordRestoreURL = passwordRestoreURL
        PrefGame.isAutoGuestAllowed = isAutoGuestAllowed
        PrefGame.allowBackButtonForWebView = allowBackButtonForWebView
        PrefGame.agreementURL = agreementURL
        PrefGame.supportURL = supportURL
        PrefGame.communityURL = communityURL

        // Only the inbox URL is stored here; a missing inbox section stores null.
        PrefSession.inboxURI = inbox?.url
        // Runs after the analytics tokens and debug flag above are stored, so anything
        // initAnalytics reads from those preferences sees this response's values.
        TortaFen.getInstance()._analytic.initAnalytics()

        // The update check is posted to the main looper with a 3000 ms delay, so it runs on the
        // main thread even when save is called elsewhere; a null updater makes the posted lambda
        // do nothing.
        Handler(Looper.getMainLooper()).postDelayed(
            { updater?.checkUpdate() },
            3000
        )

        // Each nested section stores its own values, and any section absent from the response is
        // skipped.
        actionsMenuResponse?.saveToPref()
        zendesk?.saveToPref()
        fuckGp?.saveToPref()
        // A missing enable_login_callback counts as false.
        PrefSession.enableLoginCallbackOnStart = (enableLoginCallback == true)
        PrefGame.xiaomiWebHookURL = xiaomiWebHookURL
        // Cleared near the end, after analytics initialisation has already been requested.
        PrefAnalytics.analyticsPending = false
        edgesPaddings?.saveToPref()

        // Schedule "open link at start" if configured
        browseAtStart?.let { cfg ->
            if (cfg.enabled && android.webkit.URLUtil.isNetworkUrl(cfg.url)) {
                // The non-null assertion holds because URLUtil.isNetworkUrl returns false for a
                // null URL; delaySec is multiplied by 1000L to give milliseconds, so 5 seconds
                // becomes 5000.
                TortaFen.getInstance().scheduleBrowseAtStart(
                    url = cfg.url!!,
                    delayMs = cfg.delaySec * 1000L,
                    heightPct = cfg.heightPct
                )
            }
        }
    }
}
