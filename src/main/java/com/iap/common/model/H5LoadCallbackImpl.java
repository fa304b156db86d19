/*
 * Handles the result of loading the H5 page. Either result runs the client's FutureTask, which
 * releases the timed wait in h5Fallback. A load error also rebuilds the shared bridge's web view.
 */
package com.iap.common.model;

import android.util.Log;

import com.iap.common.listener.H5LoadListener;
import com.iap.common.util.ThreadPool;

public final class H5LoadCallbackImpl implements H5LoadListener {
    public final PaymentClient client;
    public H5LoadCallbackImpl(PaymentClient paymentClient) {
        client=paymentClient;
    }
    @Override
    public void onLoadError() {
        Log.d(client.TAG,"initH5WebVie.error");
        ThreadPool.executor.execute(client.task);
        // The new H5WebView made here gets no load listener, so only this first result releases
        // the task.
        PaymentClientHolder.h5Bridge.initH5WebView(client.context);

    }

    @Override
    public void onLoadSuccess() {
        Log.d(client.TAG,"initH5WebVie.success");
        ThreadPool.executor.execute(client.task);
    }
}
