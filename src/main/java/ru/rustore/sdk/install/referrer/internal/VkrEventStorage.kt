/*
 * Persists at most one pending VKR event in SharedPreferences under a single key, as serialized
 * text. Saving overwrites any previous event. Loading returns null when nothing is stored or the
 * stored text fails to deserialize. Clearing removes the entry only if its id matches, so a newer
 * event with a different id survives. All three operations share one lock.
 */
package ru.rustore.sdk.install.referrer.internal

import android.content.SharedPreferences

internal class VkrEventStorage(
    private val sharedPreferences: SharedPreferences,
    private val vkrProxyEventSerializer: VkrProxyEventSerializer
) {
    private val lock = Any()

    fun saveEvent(event: VkrProxyEventDto) = synchronized(lock) {
        // Если ранее событие уже было, то заменится на актуальное
        val serialized = vkrProxyEventSerializer.serialize(event)
        // apply writes to disk asynchronously, but later reads from this SharedPreferences
        // instance see the new value at once.
        sharedPreferences.edit()
            .putString(EVENT_SINGLE_KEY, serialized)
            .apply()
    }

    fun loadEvent(): VkrProxyEventDto? = synchronized(lock) {
        runCatching {
            sharedPreferences.getString(EVENT_SINGLE_KEY, null)
                ?.let(vkrProxyEventSerializer::deserialize)
        }.getOrNull()
    }

    fun clearEvent(eventId: String) = synchronized(lock) {
        // loadEvent takes the same lock again, which works because JVM monitors are reentrant. A
        // stored value that fails to deserialize gives null here, so it is left in place.
        val currentEvent = loadEvent()
        if (currentEvent?.id == eventId) {
            sharedPreferences.edit()
                .remove(EVENT_SINGLE_KEY)
                .apply()
        }
    }

    companion object {
        private const val EVENT_SINGLE_KEY = "vkr_event_single"
    }
}
