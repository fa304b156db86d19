/*
 * Appends one event to the stored FSA queue. The load, edit and save all run under storage.lock,
 * so a concurrent append or read through the same lock cannot lose an update.
 */
package ru.rustore.sdk.install.referrer.internal

internal class AppendFsaEventLambda(
    private val repository: EventDependencies,
    private val fsaEvent: QueuedFsaEvent
) : () -> Unit {
    override fun invoke(): Unit {
        val storage = repository.localDataSource
        synchronized(storage.lock) {
            val events = storage.loadEvents().toMutableList()
            // Keep the queue bounded by dropping the oldest event.
            if (events.size >= 100) {
                events.removeAt(0)
            }
            events.add(fsaEvent)
            storage.saveEvents(events)
        }
    }
}
