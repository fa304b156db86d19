package ru.rustore.sdk.install.referrer.model

/**
 * An event of the app's user, reported with the user's phone number (only its hash leaves the device).
 */
class FsaEvent(
    val eventType: FsaEventType,
    val phoneNumber: PhoneNumber,
    val authToken: String,
)
