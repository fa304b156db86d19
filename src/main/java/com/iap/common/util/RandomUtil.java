package com.iap.common.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public final class RandomUtil {
    /** Event data for the given event code, tagged with a fresh random request id and the time. */
    public static JSONObject buildEventData(int eventCode) {
        JSONObject data = new JSONObject();
        try {
            data.put("event", eventCode);
            data.put("requestId", UUID.randomUUID().toString());
            data.put("time", System.currentTimeMillis());
        } catch (JSONException ignored) {
        }
        return data;
    }
}
