/*
 * Sends a response metric carrying the received referrer id along with the SDK and app versions.
 */
package ru.rustore.sdk.install.referrer.internal

import ru.vk.store.sdk.lib.install.referrer.aidl.model.InstallReferrer

internal class ReferrerResponseLambda(
    private val owner: InstallReferrerComponents,
) : (InstallReferrer?) -> Unit {

    override fun invoke(referrer: InstallReferrer?) {
        // A null referrer sends no metric at all. A null referrerId is sent as an empty string,
        // because the params map holds only non-null strings.
        if (referrer == null) return
        val referrerId = referrer.referrerId ?: ""
        owner.analyticsSender.apply {
            val params = mutableMapOf<String, String>().apply {
                this["sdkVersion"] = "10.6.1"
                this["appVersion"] = getAppVersionCode().toString()
                this["referrer_id"] = referrerId
            }
            addCommonParams(params)
            sendMetric("SDKInstallReferrerRefidResponse", params)
        }
    }
}
