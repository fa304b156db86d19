/*
 * Fetches advertising info for a queued FSA event through the referrer connector and pairs the
 * event with the result. The connector request is wrapped in a Single and capped at 15 seconds.
 * Its errors pass through TimeoutFallbackFunction, and any error that still reaches
 * NullOnErrorFunction becomes a null AdvInfo, so the caller gets the event paired with null
 * instead of a failure.
 */
package ru.rustore.sdk.install.referrer.internal

import java.util.concurrent.TimeUnit
import ru.rustore.sdk.install.referrer.internal.presentation.FsaEventSenderJobService
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.map
import ru.rustore.sdk.reactive.single.onErrorReturn
import ru.rustore.sdk.reactive.single.timeout
import ru.vk.store.sdk.lib.install.referrer.aidl.model.AdvInfo

internal class FsaEventSender(
    private val service: FsaEventSenderJobService
) : Function1<QueuedFsaEvent, Single<Pair<QueuedFsaEvent, AdvInfo?>>> {
    override fun invoke(fsaEvent: QueuedFsaEvent): Single<Pair<QueuedFsaEvent, AdvInfo?>> {
        return service.advInfoRepository.value.connector.let { connector ->
            Single.create(ReferrerRequest(connector))
                .timeout(15L, TimeUnit.SECONDS)
                .onErrorReturn(TimeoutFallbackFunction)
                .onErrorReturn(NullOnErrorFunction)
                .map(FsaEventWithAdvInfo(fsaEvent))
        }
    }
}
