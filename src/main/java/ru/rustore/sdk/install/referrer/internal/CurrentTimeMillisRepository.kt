package ru.rustore.sdk.install.referrer.internal

/**
 * The clock source handed around the graph; the lambdas read System.currentTimeMillis() themselves.
 */
internal class CurrentTimeMillisRepository
