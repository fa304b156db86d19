/*
 * Sends one FSA event through the client's fsaApi and returns the raw result without checking its
 * status code.
 */
package ru.rustore.sdk.install.referrer.internal

internal class FsaApiCallLambda(
    private val fsaApiClient: FsaApiClient,
    private val eventName: String,
    private val request: FsaEventDto
) : () -> NetworkRequestResult {
    override fun invoke(): NetworkRequestResult {
        return fsaApiClient.fsaApi.sendEvent(eventName, request)
    }
}
