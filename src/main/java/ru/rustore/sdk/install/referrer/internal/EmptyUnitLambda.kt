/*
 * Does nothing and returns Unit; it lets a Single complete without work.
 */
package ru.rustore.sdk.install.referrer.internal

internal object EmptyUnitLambda : () -> Unit {
    override fun invoke() = Unit
}
