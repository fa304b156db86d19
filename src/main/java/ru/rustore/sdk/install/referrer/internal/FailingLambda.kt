package ru.rustore.sdk.install.referrer.internal

internal object FailingLambda : () -> Unit {
    override fun invoke(): Unit {
        // Always throws RetryableException.
        throw RetryableException()
    }
}
