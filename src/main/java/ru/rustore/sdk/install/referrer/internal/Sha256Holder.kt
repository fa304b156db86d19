/*
 * Holds a single Sha256Hasher, exposed as sha256Provider.
 */
package ru.rustore.sdk.install.referrer.internal

internal class Sha256Holder(
    val sha256Provider: Sha256Hasher,
)
