/*
 * Standalone web view for informational pages, configured much like BaseWebView but not derived
 * from it. It bypasses the cache and uses EnterKeyWebViewClient, so pages load normally and no
 * URLs are routed to a handler. configure runs only at construction, while owner is null, so a
 * later owner reaches the JavaScript interface only if configure is called again.
 */
package tortafen.octomobsdk.ui.views

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import tortafen.common.extensions.appendSdkUserAgent
import tortafen.octomobsdk.JavaScriptInterface
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.isDebugMode

open class InformWebView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0, defStyleRes: Int = 0
) : WebView(ViewContextFactory.wrapContext(context), attrs, defStyle) {

    var owner:Any? = null

    init{
        configure()
    }
    fun  configure() {
        this.addJavascriptInterface(JavaScriptInterface(owner), "JSInterface")
        clearSslPreferences()

        settings.run {
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = false
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            javaScriptEnabled = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            mediaPlaybackRequiresUserGesture = false
        }

        // Disables the cache for every request, so each page is fetched from the network.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE

        isFocusable = true
        isFocusableInTouchMode = true
        // Hides the keyboard on Enter, loads same-host links in place and opens other hosts in a
        // custom tab.
        webViewClient = EnterKeyWebViewClient()

        settings.setSupportMultipleWindows(true)
        webChromeClient =   WebChromeClient()
        this.appendSdkUserAgent()
        if (TortaFen.instance.isDebugMode()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }
}
