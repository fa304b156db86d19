/*
 * Builds and sends analytics metrics. Callers fill a parameter map with addCommonParams, then pass
 * it to sendMetric, which wraps it in a MetricsEvent and sends it on the io dispatcher without
 * waiting. getAppVersionCode supplies the appVersion value.
 */
package ru.rustore.sdk.install.referrer.internal

import android.content.Context
import android.os.Build
import ru.rustore.sdk.metrics.MetricsClient
import ru.rustore.sdk.metrics.MetricsEvent
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.single.onErrorReturn
import ru.rustore.sdk.reactive.single.subscribe
import ru.rustore.sdk.reactive.single.subscribeOn

internal class AnalyticsSender(
    private val context: Context,
    private val metricsClient: MetricsClient,
    val sha256Provider: Sha256Hasher,
    private val sdkType: String,
) {
    fun addCommonParams(eventParams: MutableMap<String, String>) {
        eventParams["sdkVersion"] = "10.6.1"
        eventParams["appVersion"] = getAppVersionCode().toString()
        eventParams["package_name"] = context.packageName
        eventParams["sdkName"] = "ru.rustore.sdk:installreferrer"
        eventParams["sdkType"] = sdkType
    }

    fun sendMetric(eventName: String, eventParams: Map<String, String>) {
        val metricsEvent = MetricsEvent(eventName, eventParams)
        // Fire and forget: the send runs on Dispatchers.io, and errors are swallowed by
        // onErrorReturn and the empty onError, so a failed metric never reaches the caller.
        metricsClient.send(metricsEvent).subscribeOn(Dispatchers.io).onErrorReturn {
        }.subscribe(onError = {})
    }

    fun getAppVersionCode(): Long {
        return try {
            // longVersionCode exists only from API 28; older releases have just the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= 28) {
                context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
            } else {
                context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toLong()
            }
        } catch (e: Throwable) {
            // Any lookup failure reports version 0 instead of throwing.
            0L
        }
    }
}
