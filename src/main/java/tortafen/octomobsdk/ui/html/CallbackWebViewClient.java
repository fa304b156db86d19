/*
 * Passes each finished page URL to the HtmlGameDialog's htmlCallBack after the default
 * WebViewClient handling, and skips the call while no callback is set.
 */
package tortafen.octomobsdk.ui.html;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import tortafen.octomobsdk.TortaFen;

public final class CallbackWebViewClient extends WebViewClient {
    public final HtmlGameDialog webHost;

    public CallbackWebViewClient(HtmlGameDialog webHost) {
        this.webHost = webHost;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        TortaFen.TortaFenHTMLCallBack htmlCallBack = this.webHost.htmlCallBack;
        if (htmlCallBack != null) {
            htmlCallBack.onPageFinished(url);
        }
    }
}
