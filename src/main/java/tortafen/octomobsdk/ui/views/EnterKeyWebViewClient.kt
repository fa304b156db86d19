package tortafen.octomobsdk.ui.views

import android.net.Uri
import android.view.KeyEvent
import android.webkit.WebView
import android.webkit.WebViewClient
import tortafen.common.extensions.hideKeyboard
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.extensions.openCustomTab

class EnterKeyWebViewClient : WebViewClient() {

    override fun onUnhandledKeyEvent(view: WebView?, event: KeyEvent?) {
        if (event != null && event.action == KeyEvent.ACTION_UP &&
            event.keyCode == KeyEvent.KEYCODE_ENTER
        ) {
            view?.let {
                it.context?.hideKeyboard(it)
            }
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Only links on the shown page's host load in place, next to the JavaScript interface;
        // any other site opens in a browser tab.
        if (Uri.parse(url).host == Uri.parse(view.url ?: "").host) view.loadUrl(url)
        else TortaFen.getInstance().activity.openCustomTab(url)
        return true
    }
}
