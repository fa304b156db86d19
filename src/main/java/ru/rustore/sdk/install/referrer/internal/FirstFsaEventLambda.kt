/*
 * Returns the oldest queued FSA event under the storage lock, or null when the queue is empty or
 * could not be parsed.
 */
package ru.rustore.sdk.install.referrer.internal

internal class FirstFsaEventLambda(
    private val repository: EventDependencies
) : () -> QueuedFsaEvent? {
    override fun invoke(): QueuedFsaEvent? {
        val storage = repository.localDataSource
        return synchronized(storage.lock) {
            storage.loadEvents().firstOrNull()
        }
    }
}
