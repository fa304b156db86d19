/*
 * Holds the HTTP client used to send FSA events.
 */
package ru.rustore.sdk.install.referrer.internal

internal class FsaApiClient(
    val fsaApi: FsaEventHttpClient
)
