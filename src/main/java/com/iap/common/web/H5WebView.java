/*
 * Hosts a JavaScript-enabled WebView and exposes it to the page as "H5Bridge", so page script can
 * call onSuccess or onFailure. Those calls arrive on a thread other than the main thread. Each one
 * is therefore posted to the main looper before it reaches the ResultCallback set by
 * setH5ToCallBack. The WebViewClient records main-frame load errors in loadFailed and reports
 * either onLoadError or onLoadSuccess to the H5LoadListener.
 */
package com.iap.common.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.iap.common.listener.H5LoadListener;
import com.iap.common.listener.ResultCallback;

/**
 * The billing page. It answers each javascript: request through the "H5Bridge" interface
 * (onSuccess / onFailure), and the answer goes to the callback set for that request.
 */
@SuppressLint("SetJavaScriptEnabled")
public class H5WebView extends WebView {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ResultCallback callback;
    private H5LoadListener loadListener;
    private boolean loadFailed;

    public H5WebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        addJavascriptInterface(this, "H5Bridge");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Reset for each new page, so an error from an earlier load cannot suppress
                // onLoadSuccess for this one.
                loadFailed = false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors from subresources such as images are ignored; only a failed main document
                // marks the load as failed.
                if (request.isForMainFrame()) {
                    loadFailed = true;
                    if (loadListener != null) loadListener.onLoadError();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished also fires after a failed load, so the flag stops a failed page
                // from reporting success as well.
                if (!loadFailed && loadListener != null) loadListener.onLoadSuccess();
            }
        });
    }

    public void setH5ToCallBack(ResultCallback callback) {
        this.callback = callback;
    }

    public void setWebViewLoadListener(H5LoadListener listener) {
        this.loadListener = listener;
    }

    @JavascriptInterface
    public void onSuccess(String result) {
        mainHandler.post(() -> {
            if (callback != null) callback.onSuccess(result);
        });
    }

    @JavascriptInterface
    public void onFailure(int code, String message) {
        mainHandler.post(() -> {
            if (callback != null) callback.onFailure(code, message);
        });
    }
}
