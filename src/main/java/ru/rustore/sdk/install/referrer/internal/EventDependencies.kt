/*
 * Bundles the event storage, API client and referrer context that event sending needs.
 */
package ru.rustore.sdk.install.referrer.internal

internal class EventDependencies(
    val localDataSource: FsaEventStorage,
    val remoteDataSource: FsaApiClient,
    val referrerContext: ReferrerContext,
)
