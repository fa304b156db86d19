/*
 * Wraps saving one proxy event into the components' repository in a Single built from
 * SaveLocalEventLambda.
 */
package ru.rustore.sdk.install.referrer.internal

import ru.rustore.sdk.reactive.single.Single

internal class VkrEventSaveSingleLambda(
    private val installReferrerService: InstallReferrerComponents,
) : (VkrProxyEventDto) -> Single<Unit> {
    override fun invoke(vkrEvent: VkrProxyEventDto) = installReferrerService.vkrRepository.let {
        Single.from(SaveLocalEventLambda(it, vkrEvent))
    }
}
