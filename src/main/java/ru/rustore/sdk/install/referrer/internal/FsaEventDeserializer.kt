/*
 * Builds a QueuedFsaEvent from a JSON string. If id, phoneNumberSha256, authToken or eventName is
 * missing, JSONException propagates unwrapped; an absent or empty productId becomes null.
 */
package ru.rustore.sdk.install.referrer.internal

import org.json.JSONException
import org.json.JSONObject

internal object FsaEventDeserializer {

    @Throws(JSONException::class)
    fun parse(jsonString: String): QueuedFsaEvent {
        val json = JSONObject(jsonString)
        return QueuedFsaEvent(
            json.getString("id"),
            json.getString("phoneNumberSha256"),
            json.getString("authToken"),
            json.getString("eventName"),
            json.optString("productId").takeIf { it.isNotEmpty() },
        )
    }
}
