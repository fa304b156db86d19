/*
 * Parses the purchase's JSON text once, in the constructor, and reads each field from the parsed
 * object on demand. Malformed text throws JSONException at construction.
 */
package com.xiaomi.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store reports it (JSON). */
public final class Purchase {
    private final String originalJson;
    private final JSONObject json;

    public Purchase(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getObfuscatedAccountId() {
        // The other getters fall back to an empty string or 0 for a missing key, but this one
        // returns null when the key is absent.
        return json.optString("obfuscatedAccountId", null);
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
