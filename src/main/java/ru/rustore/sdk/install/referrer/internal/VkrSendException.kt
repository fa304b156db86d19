/*
 * Exception for a failed send, which can wrap an IOException as its cause.
 */
package ru.rustore.sdk.install.referrer.internal

import java.io.IOException

internal class VkrSendException : Exception {
    constructor(message: String) : super(message, null)
    constructor(message: String, cause: IOException?) : super(message, cause)
}
