/*
 * Keeps the HTMLGameActivity it was made for; progress updates get only the default
 * WebChromeClient handling, with nothing added.
 */
package tortafen.octomobsdk.ui.html;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class HtmlGameChromeClient extends WebChromeClient {
    public final HTMLGameActivity activity;

    public HtmlGameChromeClient(HTMLGameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }
}
