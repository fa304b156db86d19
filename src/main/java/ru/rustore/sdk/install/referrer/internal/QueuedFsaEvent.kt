/*
 * Holds one queued FSA event whose equality and hash ignore eventId. Two events with the same
 * phone hash, token, name and details compare equal even when their ids differ.
 */
package ru.rustore.sdk.install.referrer.internal

internal class QueuedFsaEvent(
    val eventId: String,
    val phoneNumberSha256: String,
    val authToken: String,
    val eventName: String,
    val details: String?
) {
    // id is not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QueuedFsaEvent) return false
        return phoneNumberSha256 == other.phoneNumberSha256 &&
            authToken == other.authToken &&
            eventName == other.eventName &&
            details == other.details
    }

    override fun hashCode(): Int {
        var result = phoneNumberSha256.hashCode()
        result = 31 * result + authToken.hashCode()
        result = 31 * result + eventName.hashCode()
        // A null details value hashes as 0, which matches equals treating two null details as
        // equal.
        result = 31 * result + (details?.hashCode() ?: 0)
        return result
    }
}
