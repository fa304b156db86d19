/*
 * Persists the FSA event queue as one JSON array string in SharedPreferences under
 * fsa_events_queue, with each element being a JSON object string. The class never takes lock
 * itself; the shown callers wrap loads and saves in synchronized(lock).
 */
package ru.rustore.sdk.install.referrer.internal

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

internal class FsaEventStorage(
    private val sharedPreferences: SharedPreferences,
    private val fsaEventDeserializer: FsaEventDeserializer
) {

    val lock = Any()

    fun loadEvents(): List<QueuedFsaEvent> {
        return try {
            // A missing key means an empty queue.
            val raw = sharedPreferences.getString("fsa_events_queue", null) ?: return emptyList()
            val jsonArray = JSONArray(raw)
            (0 until jsonArray.length()).map { index ->
                FsaEventDeserializer.parse(jsonArray.getString(index))
            }
        } catch (e: Throwable) {
            // A parse failure in any single element discards the whole queue and yields an empty
            // list.
            emptyList()
        }
    }

    fun saveEvents(events: List<QueuedFsaEvent>) {
        val jsonArray = JSONArray()
        events.forEach { event ->
            val jsonEvent = JSONObject().apply {
                put("id", event.eventId)
                put("phoneNumberSha256", event.phoneNumberSha256)
                put("authToken", event.authToken)
                put("eventName", event.eventName)
                // productId is written only when details is non-null, so Install events have no
                // productId key.
                event.details?.let { put("productId", it) }
            }
            jsonArray.put(jsonEvent.toString())
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        sharedPreferences
            .edit()
            .putString("fsa_events_queue", jsonArray.toString())
            .apply()
    }
}
