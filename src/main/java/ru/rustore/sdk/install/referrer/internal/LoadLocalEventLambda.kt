package ru.rustore.sdk.install.referrer.internal

/**
 * Reads the stored VKR proxy event from local storage; the result may be null.
 */
internal class LoadLocalEventLambda(
    private val repository: ReferrerRepository
) : () -> VkrProxyEventDto? {
    override fun invoke(): VkrProxyEventDto? {
        return repository.localDataSource.loadEvent()
    }
}
