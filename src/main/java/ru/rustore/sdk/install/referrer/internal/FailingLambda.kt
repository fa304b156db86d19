package ru.rustore.sdk.install.referrer.internal

internal object FailingLambda : () -> Nothing {
    override fun invoke(): Nothing {
        // Always throws NoMoreFsaEventsException: the queue is empty.
        throw NoMoreFsaEventsException()
    }
}
