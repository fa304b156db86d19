/*
 * Hosts the OAuth page in a WebView and ends when navigation reaches the redirect URI. The caller
 * supplies the authorize URL and the redirect in the intent extras. shouldOverrideUrlLoading
 * checks every navigation, and on a match finishWith parses the redirect's parameters into JSON
 * and returns RESULT_OK.
 */
package tortafen.authsocial.intenal.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/**
 * Web OAuth authorization: shows the authorize page and, when it redirects to the redirect URI,
 * returns the redirect's parameters (fragment or query, e.g. access_token) as a JSON object in
 * RESULT_EXTRA. Back ends it with RESULT_CANCELED.
 */
class WebAuthActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val redirect = intent.getStringExtra(EXTRA_REDIRECT) ?: ""
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // Without a redirect URI nothing is intercepted and the page keeps navigating.
                if (redirect.isEmpty() || !url.startsWith(redirect)) return false
                finishWith(request.url)
                return true
            }
        }
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra(EXTRA_URL) ?: "")
    }

    private fun finishWith(uri: Uri) {
        // The fragment wins over the query; e.g. #access_token=abc&state=x gives
        // {"access_token":"abc","state":"x"}.
        val answer = JSONObject()
        (uri.encodedFragment ?: uri.encodedQuery ?: "").split('&').filter { it.isNotEmpty() }.forEach {
            val pair = it.split('=', limit = 2)
            // A key without "=" maps to an empty string, and a repeated key keeps its last value.
            answer.put(Uri.decode(pair[0]), Uri.decode(pair.getOrElse(1) { "" }))
        }
        setResult(RESULT_OK, Intent().putExtra(RESULT_EXTRA, answer.toString()))
        finish()
    }

    companion object {
        const val REQUEST_CODE = 105
        const val RESULT_EXTRA = "5007b400-fe6c-4e65-834b-42ec5b91cd6e"
        const val EXTRA_URL = "url"
        const val EXTRA_REDIRECT = "redirect"
    }
}
