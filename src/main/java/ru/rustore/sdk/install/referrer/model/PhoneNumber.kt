/*
 * Wraps the raw phone number string that an FsaEvent carries.
 */
package ru.rustore.sdk.install.referrer.model

class PhoneNumber(val number: String)
