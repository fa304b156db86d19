package com.iap.common.listener;

/** The H5 page's answer to one request. */
public interface ResultCallback {
    void onSuccess(String result);

    void onFailure(int code, String message);
}
