/*
 * Adapts ResultCallback to a Listener that takes a single string, so XiaomiBillingClient parses
 * the same JSON shape after success and failure.
 */
package com.iap.common.model;

import com.iap.common.listener.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

/** Hands every answer on as one JSON text; a failure becomes {"code":..,"msg":..}. */
public final class H5Callback implements ResultCallback {
    public interface Listener {
        void onResult(String result);
    }

    public final Listener listener;

    public H5Callback(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(String result) {
        listener.onResult(result);
    }

    @Override
    public void onFailure(int code, String message) {
        JSONObject error = new JSONObject();
        try {
            // For example, onFailure(3, "x") delivers {"code":3,"msg":"x"}; if put fails, whatever
            // was built is still delivered.
            error.put("code", code).put("msg", message);
        } catch (JSONException ignored) {
        }
        listener.onResult(error.toString());
    }
}
