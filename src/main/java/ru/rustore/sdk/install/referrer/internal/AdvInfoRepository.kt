package ru.rustore.sdk.install.referrer.internal

/**
 * Gives access to the store's advertising info through its connector.
 */
internal class AdvInfoRepository(advInfoConnector: ReferrerConnector) {
    val connector = advInfoConnector
}
