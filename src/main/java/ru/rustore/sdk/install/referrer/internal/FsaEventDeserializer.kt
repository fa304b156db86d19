package ru.rustore.sdk.install.referrer.internal

import org.json.JSONException
import org.json.JSONObject

internal object FsaEventDeserializer {

    /**
     * Unlike VkrProxyEventSerializer, a missing required key throws JSONException unwrapped; an
     * empty productId becomes null.
     */
    @Throws(JSONException::class)
    fun parse(jsonString: String): QueuedFsaEvent {
        val obj = JSONObject(jsonString)
        return QueuedFsaEvent(
            obj.getString("id"),
            obj.getString("phoneNumberSha256"),
            obj.getString("authToken"),
            obj.getString("eventName"),
            obj.optString("productId").takeIf { it.isNotEmpty() },
        )
    }
}
