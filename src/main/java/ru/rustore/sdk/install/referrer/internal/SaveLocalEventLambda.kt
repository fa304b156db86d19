package ru.rustore.sdk.install.referrer.internal

/**
 * When invoked, writes the given VKR proxy event to local storage.
 */
internal class SaveLocalEventLambda(
    private val repository: ReferrerRepository,
    private val event: VkrProxyEventDto
) : () -> Unit {
    override fun invoke(): Unit {
        repository.localDataSource.saveEvent(event)
    }
}
