/*
 * Accepts a network result only when its status is below 400.
 */
package ru.rustore.sdk.install.referrer.internal

internal object ResponseCheckLambda : (NetworkRequestResult) -> Unit {
    override fun invoke(response: NetworkRequestResult) {
        if (response.responseCode >= 400) {
            // error throws an IllegalStateException carrying the code and the body.
            error("error code: ${response.responseCode}, body: ${response.responseBody}")
        }
    }
}
