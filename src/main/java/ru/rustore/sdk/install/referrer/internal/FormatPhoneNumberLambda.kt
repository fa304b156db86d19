/*
 * Builds the pipeline for one FSA event. The phone number is normalized, a phone metric is sent on
 * success, and the normalized number is then turned into a queued event by FsaEventBuilderLambda.
 * If normalization fails, the later steps are skipped.
 */
package ru.rustore.sdk.install.referrer.internal

import ru.rustore.sdk.install.referrer.model.FsaEvent
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.doOnSuccess
import ru.rustore.sdk.reactive.single.flatMap

internal class FormatPhoneNumberLambda(
    private val dependencies: InstallReferrerComponents,
    private val event: FsaEvent
) : (String) -> Single<Unit> {
    override fun invoke(eventName: String): Single<Unit> {
        val phoneNumber = event.phoneNumber
        return Single.create(PhoneNumberNormalizer(phoneNumber))
            .doOnSuccess(PhoneNumberMetricsLambda(dependencies, eventName))
            .flatMap(FsaEventBuilderLambda(dependencies, event))
    }
}
