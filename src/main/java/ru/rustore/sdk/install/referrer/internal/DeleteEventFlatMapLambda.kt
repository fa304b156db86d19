/*
 * Serves as a flatMap step: once the previous Single succeeds, it returns a Single that deletes
 * the given event from local storage.
 */
package ru.rustore.sdk.install.referrer.internal

import ru.rustore.sdk.reactive.single.Single

internal class DeleteEventFlatMapLambda(
    private val repository: ReferrerRepository,
    private val event: VkrProxyEventDto
) : (Unit) -> Single<Unit> {
    override fun invoke(it: Unit): Single<Unit> {
        return Single.from(DeleteLocalEventLambda(repository, event))
    }
}
