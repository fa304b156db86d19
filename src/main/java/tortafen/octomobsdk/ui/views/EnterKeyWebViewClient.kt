package tortafen.octomobsdk.ui.views

import android.view.KeyEvent
import android.webkit.WebView
import android.webkit.WebViewClient
import tortafen.common.extensions.hideKeyboard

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
        view.loadUrl(url)
        return true
    }
}
