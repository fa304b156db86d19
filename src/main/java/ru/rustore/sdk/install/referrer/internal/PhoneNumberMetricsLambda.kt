package ru.rustore.sdk.install.referrer.internal

import java.util.concurrent.TimeUnit
import ru.rustore.sdk.install.referrer.model.PhoneNumber
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.onErrorReturn
import ru.rustore.sdk.reactive.single.subscribe
import ru.rustore.sdk.reactive.single.timeout

internal class PhoneNumberMetricsLambda(
    private val dependencies: InstallReferrerComponents,
    private val eventName: String,
) : (PhoneNumber) -> Unit {
    /**
     * Fire and forget: the metric goes out once the advertising info is in, or without it after
     * 15 seconds or an error; the event itself doesn't wait for it.
     */
    override fun invoke(phoneNumber: PhoneNumber) {
        Single.create(ReferrerRequest(dependencies.advInfoRepository.connector))
            .timeout(15L, TimeUnit.SECONDS)
            .onErrorReturn(NullOnErrorFunction)
            .subscribe(onSuccess = SendFsaEventMetricsLambda(dependencies, phoneNumber, eventName))
    }
}
