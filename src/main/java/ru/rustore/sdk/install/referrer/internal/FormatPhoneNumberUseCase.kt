package ru.rustore.sdk.install.referrer.internal

/**
 * Marks the phone-number formatting step in the graph; PhoneNumberNormalizer does the work.
 */
internal class FormatPhoneNumberUseCase
