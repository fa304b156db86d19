/*
 * Gson fills these classes from the server config. Most of them are then copied into preferences
 * by their saveToPref method: PrefGame for the actions menu, PrefSupport for Google Play purchases
 * and Zendesk, and PrefUI for dialog paddings. Those methods overwrite every stored field, so a
 * null or default value replaces what was stored before. Updater checks the installed version
 * instead and opens a link. Other SDK code then reads the preferences, not these objects, so a
 * field that saveToPref skips has no effect.
 */
package tortafen.octomobsdk.network.response.auth

import androidx.core.content.pm.PackageInfoCompat
import com.google.gson.annotations.SerializedName
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.extensions.openCustomTab
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.shared.PrefSupport
import tortafen.octomobsdk.shared.PrefUI

// The nested blocks of the server config (AuthDataResponse).

data class RuStoreKeys(
    @SerializedName("application_id")
    val applicationId: String? = null,
    @SerializedName("deep_link_scheme")
    val deepLinkScheme: String? = null
)

/**
 * Nullable, so null means the config did not send the flag, which is different from false.
 */
data class AnalyticsConfig(
    @SerializedName("debug_events_enabled")
    val debugEventsEnabled: Boolean? = null
)

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor and Gson keeps
 * these defaults for keys missing from the JSON: disabled, no delay, height 100.
 */
data class BrowseAtStartKeys(
    @SerializedName("enabled")
    val enabled: Boolean = false,
    @SerializedName("url")
    val url: String? = null,
    @SerializedName("delay_sec")
    val delaySec: Int = 0,
    @SerializedName("height_pct")
    val heightPct: Int = 100
)

/**
 * Opens the update link when the installed version code is below the required one.
 */
data class Updater(
    @SerializedName("min_version_code")
    val minVersionCode: Long = 0,
    @SerializedName("url")
    val url: String? = null
) {
    /**
     * Compares the installed app's version code with minVersionCode and opens url in a custom tab
     * on the SDK's current activity.
     */
    fun checkUpdate() {
        val tortaFen = TortaFen.getInstance()
        val app = tortaFen.application
        // PackageInfoCompat returns the long version code on every API level, so it compares
        // directly with the Long minVersionCode.
        val installed = PackageInfoCompat.getLongVersionCode(app.packageManager.getPackageInfo(app.packageName, 0))
        // With the default minVersionCode of 0 no installed code is lower, so nothing opens; with
        // installed 41 and minimum 42 the link opens.
        if (url != null && installed < minVersionCode) tortaFen.activity.openCustomTab(url)
    }
}

/**
 * Google Play purchase settings: the error fallback page and the pre-order pages per language.
 */
data class FuckGp(
    @SerializedName("pay_error_fallback_url")
    val payErrorFallbackUrl: String? = null,
    /** Language code to page URL, stored as "lang|url". */
    @SerializedName("pre_order_popup_urls")
    val preOrderPopupUrls: Map<String, String>? = null,
    @SerializedName("show_proceed_button")
    val showProceedButton: Boolean = true,
    @SerializedName("full_screen")
    val fullScreen: Boolean = false
) {
    fun saveToPref() {
        PrefSupport.payErrorFallbackUrl = payErrorFallbackUrl
        // The set is cleared first so that languages dropped from the config do not stay stored; a
        // null map leaves it empty.
        PrefSupport.preOrderPopupUrls.clear()
        preOrderPopupUrls?.forEach { (lang, url) -> PrefSupport.preOrderPopupUrls.add("$lang|$url") }
        PrefSupport.showProceedButton = showProceedButton
        PrefSupport.isFuckGpFullScreen = fullScreen
    }
}

/**
 * Visibility flags for each actions menu button, the menu background colour, and the floating
 * button's position in percent and its size; showFloatingButton defaults to false, so the button
 * stays hidden unless the config asks for it.
 */
data class ActionsMenuResponse(
    @SerializedName("show_server")
    val showBtServer: Boolean = true,
    @SerializedName("show_exit")
    val showBtExit: Boolean = true,
    @SerializedName("show_auth")
    val showBtAuth: Boolean = true,
    @SerializedName("show_community")
    val showBtCommunity: Boolean = true,
    @SerializedName("show_support")
    val showBtSupport: Boolean = true,
    @SerializedName("show_buy")
    val showBtBuy: Boolean = true,
    @SerializedName("bg_color")
    val bgColor: String = "#66000000",
    @SerializedName("show_floating_button")
    val showFloatingButton: Boolean = false,
    @SerializedName("fb_x_percent")
    val fbXPercent: Int = 0,
    @SerializedName("fb_y_percent")
    val fbYPercent: Int = 0,
    @SerializedName("fb_width")
    val fbWidth: Int = 0,
    @SerializedName("fb_height")
    val fbHeight: Int = 0,
    @SerializedName("use_auth_token_4_support_links")
    val useAuthToken4SupportLinks: Boolean = true,
    @SerializedName("use_auth_token_4_community_links")
    val useAuthToken4CommunityLinks: Boolean = true
) {
    /**
     * Copies each field one to one into PrefGame; a field added to this class has to be added here
     * as well to take effect.
     */
    fun saveToPref() {
        PrefGame.showBtServer = showBtServer
        PrefGame.showBtExit = showBtExit
        PrefGame.showBtAuth = showBtAuth
        PrefGame.showBtCommunity = showBtCommunity
        PrefGame.showBtSupport = showBtSupport
        PrefGame.showBtBuy = showBtBuy
        PrefGame.bgColor = bgColor
        PrefGame.showFloatingButton = showFloatingButton
        PrefGame.fbXPercent = fbXPercent
        PrefGame.fbYPercent = fbYPercent
        PrefGame.fbWidth = fbWidth
        PrefGame.fbHeight = fbHeight
        PrefGame.useAuthToken4SupportLinks = useAuthToken4SupportLinks
        PrefGame.useAuthToken4CommunityLinks = useAuthToken4CommunityLinks
    }
}

/**
 * Zendesk support settings; every field is nullable and has a default.
 */
data class Zendesk(
    @SerializedName("url")
    val url: String? = null,
    @SerializedName("client_id")
    val clientId: String? = null,
    @SerializedName("app_id")
    val appId: String? = null
) {
    /**
     * Null values are written as they are, so a config without Zendesk clears the stored settings.
     */
    fun saveToPref() {
        PrefSupport.zendeskUrl = url
        PrefSupport.zendeskClientId = clientId
        PrefSupport.zendeskAppId = appId
    }
}

/**
 * Dialog padding settings: a padding mode name, defaulting to shortEdges, and four edge paddings
 * that default to 0.
 */
data class EdgesPaddings(
    @SerializedName("system")
    val system: String = "shortEdges",
    @SerializedName("left")
    val left: Int = 0,
    @SerializedName("top")
    val top: Int = 0,
    @SerializedName("right")
    val right: Int = 0,
    @SerializedName("bottom")
    val bottom: Int = 0
) {
    /**
     * Overwrites all five stored padding values at once.
     */
    fun saveToPref() {
        PrefUI.dialogPaddingSystem = system
        PrefUI.dialogPaddingLeft = left
        PrefUI.dialogPaddingTop = top
        PrefUI.dialogPaddingRight = right
        PrefUI.dialogPaddingBottom = bottom
    }
}
