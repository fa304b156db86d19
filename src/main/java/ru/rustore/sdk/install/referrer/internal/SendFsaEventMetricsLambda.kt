/*
 * Sends the SDKInstallReferrerGetFSAEvent metric for an FSA event. It carries the hashed phone,
 * the event name, an optional gaid and the common SDK parameters.
 */
package ru.rustore.sdk.install.referrer.internal

import ru.rustore.sdk.install.referrer.model.PhoneNumber
import ru.vk.store.sdk.lib.install.referrer.aidl.model.AdvInfo

internal class SendFsaEventMetricsLambda(
    private val dependencies: InstallReferrerComponents,
    private val phoneNumber: PhoneNumber,
    private val eventName: String
) : (AdvInfo?) -> Unit {
    override fun invoke(advInfo: AdvInfo?) {
        val params = mutableMapOf<String, String>()
        // The metric holds only the SHA-256 hex, not the raw number.
        params["phone"] = dependencies.analyticsSender.sha256Provider.sha256Hex(phoneNumber.number)
        // Without AdvInfo, the gaid key is left out rather than set to empty.
        advInfo?.let { params["gaid"] = it.gaid }
        params["eventName"] = eventName
        dependencies.analyticsSender.addCommonParams(params)
        dependencies.analyticsSender.sendMetric("SDKInstallReferrerGetFSAEvent", params)
    }
}
