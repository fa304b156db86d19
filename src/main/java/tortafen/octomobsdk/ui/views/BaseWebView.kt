/*
 * Provides the shared setup for the SDK's navigation-driven web views and leaves URL handling to
 * subclasses. configure binds a JavaScriptInterface to the current owner, applies fixed settings
 * and installs a ThrottledWebViewClient. That client sends intercepted navigations to handleUrl
 * instead of loading them.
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

abstract class BaseWebView(
    context: Context, attrs: AttributeSet?, defStyle: Int
) : WebView(ViewContextFactory.wrapContext(context), attrs, defStyle) {

    open     val TAG = "SdkWebView"
    open var owner:Any? = null

    /**
     * Runs while owner is still null, so the first interface has no owner; subclasses that set
     * owner later must call configure again.
     */
    init{
        configure()
    }

    open fun  configure() {
            // The interface takes owner as it is at this call, so a later change to owner needs
            // another configure.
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
                // An HTTPS page will not load any HTTP subresources.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                mediaPlaybackRequiresUserGesture = false
            }

            isFocusable = true
            isFocusableInTouchMode = true
            webChromeClient = WebChromeClient()
            webViewClient = ThrottledWebViewClient(this)

            appendSdkUserAgent()
            if (TortaFen.instance.isDebugMode()) {
                WebView.setWebContentsDebuggingEnabled(true);
            }

    }

    /**
     * Reporting a text editor lets the soft keyboard attach to inputs inside the page.
     */
    final override fun onCheckIsTextEditor(): Boolean {
        return true
    }

    /**
     * Called by ThrottledWebViewClient for intercepted navigations; the view itself does not load
     * those URLs.
     */
    abstract fun  handleUrl(url: String?)
}
