/*
 * Request URL, status code and full response body text of one HTTP call.
 */
package ru.rustore.sdk.install.referrer.internal

import java.net.URL

internal data class NetworkRequestResult(
    val requestUrl: URL,
    val responseCode: Int,
    val responseBody: String,
)
