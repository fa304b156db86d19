/*
 * When invoked, removes the stored event whose id matches this event's id.
 */
package ru.rustore.sdk.install.referrer.internal

internal class DeleteLocalEventLambda(
    private val repository: ReferrerRepository,
    private val event: VkrProxyEventDto
) : () -> Unit {
    override fun invoke(): Unit {
        repository.localDataSource.clearEvent(event.id)
    }
}
