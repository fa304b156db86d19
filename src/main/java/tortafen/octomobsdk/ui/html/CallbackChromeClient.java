/*
 * Reports the load progress of the HtmlGameDialog's page to the host's htmlCallBack, and also
 * signals page finished once progress reaches 100.
 */
package tortafen.octomobsdk.ui.html;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import tortafen.octomobsdk.TortaFen;

public final class CallbackChromeClient extends WebChromeClient {
    public final HtmlGameDialog webHost;

    public CallbackChromeClient(HtmlGameDialog webHost) {
        this.webHost = webHost;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        TortaFen.TortaFenHTMLCallBack htmlCallBack = this.webHost.htmlCallBack;
        if (htmlCallBack != null) {
            htmlCallBack.onProgressChanged(newProgress);
        }
        // At 100 the callback is read again and gets the view's current URL, or null when the view
        // is null; CallbackWebViewClient's onPageFinished may report the same page as well.
        if (newProgress == 100) {
            TortaFen.TortaFenHTMLCallBack finishedCallBack = this.webHost.htmlCallBack;
            if (finishedCallBack != null) {
                finishedCallBack.onPageFinished(view != null ? view.getUrl() : null);
            }
        }
    }
}
