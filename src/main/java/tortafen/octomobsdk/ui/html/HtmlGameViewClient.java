/*
 * Keeps the HTMLGameActivity it was made for; finished pages get only the default WebViewClient
 * handling.
 */
package tortafen.octomobsdk.ui.html;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class HtmlGameViewClient extends WebViewClient {
    public final HTMLGameActivity activity;

    public HtmlGameViewClient(HTMLGameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }
}
