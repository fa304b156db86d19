/*
 * Holds the product id sent as the parameter of an FSA event.
 */
package ru.rustore.sdk.install.referrer.internal

internal data class FsaEventParamsDto(
    val productId: String,
)
