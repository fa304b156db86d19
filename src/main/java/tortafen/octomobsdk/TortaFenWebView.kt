/*
 * A WebView that wraps its context through ViewContextFactory and is configured at construction.
 * The setup adds a JavaScript bridge named JSInterface and turns on JavaScript, DOM storage and
 * multiple windows, with zoom and caching off; reInit repeats the same setup.
 */
package tortafen.octomobsdk

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebSettings
import android.webkit.WebView
import tortafen.octomobsdk.ui.views.EnterKeyWebViewClient
import tortafen.octomobsdk.ui.views.ViewContextFactory

class TortaFenWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : WebView(ViewContextFactory.wrapContext(context), attrs, defStyleAttr) {
    val TAG = "TortaFenWebView"
    var owner: Any? = null
    /**
     * Setup runs during construction while owner is still null, so the bridge gets a null owner;
     * calling reInit after setting owner builds a new bridge with it.
     */
    init {
        initWebView()
    }


    @SuppressLint("AddJavascriptInterface", "SetJavaScriptEnabled")
    private fun initWebView() {
        addJavascriptInterface(JavaScriptInterface(owner), "JSInterface")
        clearSslPreferences()

        with(getSettings()) {
            @Suppress("DEPRECATION")
            run {
                domStorageEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = false
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false

                setSupportMultipleWindows(true)
                javaScriptCanOpenWindowsAutomatically = true
            }
            javaScriptEnabled = true
            // Mixed content is never loaded, and every page load bypasses the cache.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_NO_CACHE
        }

        isFocusable = true
        isFocusableInTouchMode = true

        webViewClient = EnterKeyWebViewClient()

        // getInstance throws TortaFenException if the SDK has not been initialized, so this view
        // can only be constructed after init.
        if(TortaFen.getInstance().isDebugMode())
            WebView.setWebContentsDebuggingEnabled(true)
    }

    fun reInit() {
        initWebView()
    }
}
