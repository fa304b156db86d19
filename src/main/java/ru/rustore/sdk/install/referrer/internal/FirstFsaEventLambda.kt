package ru.rustore.sdk.install.referrer.internal

internal class FirstFsaEventLambda(
    private val repository: EventDependencies
) : () -> FsaEvent2? {
    override fun invoke(): FsaEvent2? {
        val storage = repository.localDataSource
        // Reads under the same lock as appends so it never sees a half-written queue.
        return synchronized(storage.lock) {
            storage.loadEvents().firstOrNull()
        }
    }
}
