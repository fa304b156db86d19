/*
 * Builds one proxy event from an install referrer and an optional AdvInfo. It runs as a function,
 * so it can be applied once the AdvInfo lookup finishes.
 */
package ru.rustore.sdk.install.referrer.internal

import ru.vk.store.sdk.lib.install.referrer.aidl.model.AdvInfo
import ru.vk.store.sdk.lib.install.referrer.aidl.model.InstallReferrer
import java.util.UUID

internal class VkrEventMapper(
    private val referrer: InstallReferrer,
    private val installReferrerService: InstallReferrerComponents
) : (AdvInfo?) -> VkrProxyEventDto {

    /**
     * A missing referrer id or package name becomes an empty string, while the utm fields pass
     * through as nullable. deviceId is null without AdvInfo, and each call stamps the current time
     * and a new random UUID.
     */
    override fun invoke(advInfo: AdvInfo?) = VkrProxyEventDto(
        viewId = referrer.referrerId.orEmpty(),
        packageName = referrer.packageName.orEmpty(),
        utmSource = referrer.utmSource,
        utmMedium = referrer.utmMedium,
        utmCampaign = referrer.utmCampaign,
        utmGroup = referrer.utmGroup,
        utmBanner = referrer.utmBanner,
        utmContent = referrer.utmContent,
        utmTerm = referrer.utmTerm,
        timestamp = System.currentTimeMillis(),
        deviceId = advInfo?.gaid,
        id = UUID.randomUUID().toString()
    )
}
