package ru.rustore.sdk.install.referrer.internal

/**
 * Swallows any error and maps it to Unit, so the chain still completes.
 */
internal object IgnoreErrorFunction2 : Function1<Throwable, Unit> {
    override fun invoke(it: Throwable) {}
}
