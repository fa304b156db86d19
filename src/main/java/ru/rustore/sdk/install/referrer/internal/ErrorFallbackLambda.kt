/*
 * Turns a NoMoreFsaEventsException into the fixed fallback count and rethrows every other error
 * unchanged.
 */
package ru.rustore.sdk.install.referrer.internal

internal class ErrorFallbackLambda(private val fallbackValue: Int) : (Throwable) -> Int {
    override fun invoke(throwable: Throwable): Int {
        return if (throwable is NoMoreFsaEventsException) fallbackValue else throw throwable
    }
}
