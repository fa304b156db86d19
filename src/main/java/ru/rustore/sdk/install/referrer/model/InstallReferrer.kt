package ru.rustore.sdk.install.referrer.model

/**
 * The install referrer as the store reported it. Timestamps are epoch milliseconds.
 */
data class InstallReferrer(
    val packageName: String,
    val referrerId: String,
    val receivedTimestamp: Long,
    val installAppTimestamp: Long,
    val senderVersionCode: Long?,
    val utmSource: String?,
    val utmMedium: String?,
    val utmCampaign: String?,
    val utmGroup: String?,
    val utmBanner: String?,
    val utmContent: String?,
    val utmTerm: String?,
)
