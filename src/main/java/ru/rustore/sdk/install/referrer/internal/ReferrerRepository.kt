package ru.rustore.sdk.install.referrer.internal

/**
 * Pairs local storage with the remote API for VKR proxy events.
 */
internal class ReferrerRepository(
	internal val localDataSource: VkrEventStorage,
	internal val remoteDataSource: VkrApiHolder
)
