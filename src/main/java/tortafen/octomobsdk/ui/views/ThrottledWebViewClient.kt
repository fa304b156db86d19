/*
 * Sends every navigation to BaseWebView.handleUrl and cancels the web view's own load by returning
 * true. The request-based overload drops a repeat of the same URL within 1000 ms.
 */
package tortafen.octomobsdk.ui.views

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.Date

class ThrottledWebViewClient(val webView: BaseWebView) : WebViewClient() {

    /**
     * Holds only the latest URL and its time in milliseconds, replaced on each navigation.
     */
    var lastLoadTimes: Map<Any, Any> = emptyMap()
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        webView.handleUrl(url)
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString()
        if (!url.isNullOrBlank()) {
            // For example, the same URL at 0 ms and 400 ms drops the second; at 1200 ms it passes.
            if (lastLoadTimes.contains(url) &&
                ((Date().time - (lastLoadTimes[url] as Long) )<1000)) {
                return true
            }
        }
        webView.handleUrl(request?.url.toString())
        url?.let{
            lastLoadTimes = mapOf<Any, Any>(Pair(it, Date().time))
        }
        return true
    }
}
