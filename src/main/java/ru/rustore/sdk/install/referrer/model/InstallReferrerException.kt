/*
 * The sealed error type of the referrer model, with one subclass for an invalid phone number.
 */
package ru.rustore.sdk.install.referrer.model

sealed class InstallReferrerException(message: String) : RuntimeException(message) {
    class InvalidPhoneNumberException(message: String) : InstallReferrerException(message)
}
