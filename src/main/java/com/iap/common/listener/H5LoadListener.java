/*
 * Two callbacks reporting whether the H5 payment page loaded or failed to load.
 */
package com.iap.common.listener;

public interface H5LoadListener {
    void onLoadError();

    void onLoadSuccess();
}
