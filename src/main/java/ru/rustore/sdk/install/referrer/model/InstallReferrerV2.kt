package ru.rustore.sdk.install.referrer.model

/**
 * The install referrer with every timestamp in epoch seconds.
 */
data class InstallReferrerV2(
    val referrerId: String,
    val referrerClickTimestampSeconds: Long,
    val installBeginTimestampSeconds: Long,
    val referrerClickTimestampServerSeconds: Long,
    val installBeginTimestampServerSeconds: Long,
    val googlePlayInstant: Boolean,
    val isFromRuStore: Boolean,
)
