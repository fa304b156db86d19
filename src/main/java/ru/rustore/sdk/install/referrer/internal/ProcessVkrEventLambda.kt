/*
 * Sends a stored VKR proxy event and deletes it locally only after the send succeeds, so a failed
 * send leaves the event stored.
 */
package ru.rustore.sdk.install.referrer.internal

import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.flatMap

internal class ProcessVkrEventLambda(
    private val repository: ReferrerRepository
) : (VkrProxyEventDto?) -> Single<Unit> {
    override fun invoke(event: VkrProxyEventDto?): Single<Unit> {
        // With no stored event, the Single completes with Unit and sends nothing.
        val nonNullEvent = event ?: return Single.from(EmptyUnitLambda)
        return Single.from(
            SendVkrEventAction(
                sender = repository.remoteDataSource.vkrApi,
                event = nonNullEvent
            )
        ).flatMap(DeleteEventFlatMapLambda(repository, nonNullEvent))
    }
}
