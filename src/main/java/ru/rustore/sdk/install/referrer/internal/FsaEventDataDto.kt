/*
 * Holds an event's name, its optional parameters, and its timestamp as text, such as epoch
 * milliseconds.
 */
package ru.rustore.sdk.install.referrer.internal

internal data class FsaEventDataDto(
    val eventName: String,
    val eventParams: FsaEventParamsDto?,
    val eventTimestamp: String,
)
