package ru.rustore.sdk.install.referrer.internal

import org.json.JSONException

/**
 * Wraps a [JSONException] together with a message.
 */
internal class ReferrerJsonException(
    message: String,
    cause: JSONException
) : Exception(message, cause)
