/*
 * Returns the SHA-256 of a string's UTF-8 bytes as 64 lowercase hex digits, two for each byte.
 */
package ru.rustore.sdk.install.referrer.internal

import java.security.MessageDigest

internal class Sha256Hasher {

    fun sha256Hex(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
