/*
 * Holds an event name, an optional payload and its creation time in epoch milliseconds.
 */
package tortafen.octomobsdk.events

internal data class Event(
    val eventName: String,
    val data: Any? = null,
    val createdAtMs: Long = System.currentTimeMillis()
)
