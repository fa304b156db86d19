// Stand-in for the RuStore store app's referrer model (ru.vk.store.sdk.lib...aidl.model), not served
// here: what the store reports about the app's install. Timestamps in ms, *Seconds fields in seconds.
package ru.vk.store.sdk.lib.install.referrer.aidl.model

data class InstallReferrer(
    val packageName: String?,
    val referrerId: String?,
    val receivedTimestamp: Long?,
    val installAppTimestamp: Long?,
    val versionCode: Long?,
    val utmSource: String?,
    val utmMedium: String?,
    val utmCampaign: String?,
    val utmGroup: String?,
    val utmBanner: String?,
    val utmContent: String?,
    val utmTerm: String?,
    val clickTimestampServerSeconds: Long?,
    val installBeginTimestampServerSeconds: Long?,
    val isGooglePlayInstant: Boolean,
    val isFromRuStore: Boolean,
)
