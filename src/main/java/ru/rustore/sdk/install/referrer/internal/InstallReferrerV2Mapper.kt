package ru.rustore.sdk.install.referrer.internal

/**
 * Held by the client for the v2 result; the mapping itself is done inline in InstallReferrerClient.
 */
internal class InstallReferrerV2Mapper
