/*
 * An error handler that discards any Throwable and returns Unit.
 */
package ru.rustore.sdk.install.referrer.internal

internal object UnitOnErrorFunction : Function1<Throwable, Unit> {
    override fun invoke(it: Throwable) {}
}
