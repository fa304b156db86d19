/*
 * Returns the given referrer unchanged. When it is non-null and VKR analytics is enabled, it first
 * fetches advertising info, builds a VKR event from it, saves that event and runs the flush
 * callback. The fetch is capped at 15 seconds. Any later error from building, saving or flushing
 * is swallowed by UnitOnErrorFunction, so the Single still emits the original referrer.
 */
package ru.rustore.sdk.install.referrer.internal

import java.util.concurrent.TimeUnit
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.doOnSuccess
import ru.rustore.sdk.reactive.single.flatMap
import ru.rustore.sdk.reactive.single.map
import ru.rustore.sdk.reactive.single.onErrorReturn
import ru.rustore.sdk.reactive.single.timeout
import ru.vk.store.sdk.lib.install.referrer.aidl.model.InstallReferrer

internal class ReferrerCheckAndFetch(
    private val service: InstallReferrerComponents
) : Function1<InstallReferrer?, Single<InstallReferrer?>> {
    override fun invoke(referrer: InstallReferrer?): Single<InstallReferrer?> {
        if (referrer != null && service.vkrConfigRepository.isVkrAnalyticsEnabled) {
            return service.advInfoRepository.connector.let { connector ->
                Single.create(ReferrerRequest(connector))
                    .timeout(15L, TimeUnit.SECONDS)
                    .onErrorReturn(TimeoutFallbackFunction)
                    .onErrorReturn(IgnoreErrorFunction)
                    .map(VkrEventMapper(referrer, service))
                    .flatMap(VkrEventSaveSingleLambda(service))
                    .doOnSuccess(FlushCallback(service))
                    .onErrorReturn(UnitOnErrorFunction)
                    .map(ReferrerResultMapper(referrer))
            }
        } else {
            // A null referrer or disabled analytics emits the referrer as is, without any
            // connector call.
            return Single.from(ReferrerSupplier(referrer))
        }
    }
}
