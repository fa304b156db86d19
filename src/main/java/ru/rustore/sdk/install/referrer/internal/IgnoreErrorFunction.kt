/*
 * Error handler that swallows any throwable and returns null.
 */
package ru.rustore.sdk.install.referrer.internal

internal object IgnoreErrorFunction : (Throwable) -> Nothing? {
    override fun invoke(throwable: Throwable): Nothing? = null
}
