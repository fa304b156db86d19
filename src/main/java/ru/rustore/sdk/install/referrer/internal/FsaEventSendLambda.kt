/*
 * Handles one dequeued event and its optional advertising info. It first reports a send metric,
 * then builds a fresh pipeline for the next event, which ends in another instance with the attempt
 * count raised by one. The recursion stops when NoMoreFsaEventsException is raised, and that
 * exception becomes the count; any other error still fails the Single.
 */
package ru.rustore.sdk.install.referrer.internal

import ru.rustore.sdk.install.referrer.internal.presentation.FsaEventSenderJobService
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.flatMap
import ru.rustore.sdk.reactive.single.onErrorReturn
import ru.vk.store.sdk.lib.install.referrer.aidl.model.AdvInfo

internal class FsaEventSendLambda(
    private val service: FsaEventSenderJobService,
    private val attempt: Int,
) : (Pair<QueuedFsaEvent, AdvInfo?>) -> Single<Int> {

    override fun invoke(result: Pair<QueuedFsaEvent, AdvInfo?>): Single<Int> {
        val event = result.first
        val advInfo: AdvInfo? = result.second
        val analyticsSender = service.analyticsSender.value
        val params = mutableMapOf<String, String>().apply {
            this["phone"] = event.phoneNumberSha256
            // gaid is included only when advertising info is present.
            if (advInfo != null) this["gaid"] = advInfo.gaid
            this["eventName"] = event.eventName
        }
        analyticsSender.addCommonParams(params)
        analyticsSender.sendMetric("SDKInstallReferrerEventSendToFSA", params)
        val nextAttempt = attempt + 1
        val deps = service.eventDependencies.value
        val sendPipeline = Single.from(FirstFsaEventLambda(deps))
            .flatMap(SendFsaEventFunction(deps))
            .flatMap(FsaEventSender(service))
            .flatMap(FsaEventSendLambda(service, nextAttempt))
        // Example: attempt 0 builds a stage with attempt 1. If no further event is found there,
        // the Single yields 1.
        return sendPipeline.onErrorReturn(ErrorFallbackLambda(nextAttempt))
    }
}
