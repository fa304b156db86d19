/*
 * Dependency container holding separate FSA and VKR repositories and schedulers, along with
 * analytics, hashing and clock access. Lambdas such as ErrorMetricsLambda reach these shared
 * services through this single constructor argument.
 */
package ru.rustore.sdk.install.referrer.internal

import android.content.Context
import ru.vk.store.sdk.lib.install.referrer.aidl.InstallReferrerSerializer

internal class InstallReferrerComponents(
    val applicationContext: Context,
    val installReferrerSerializer: InstallReferrerSerializer,
    val formatPhoneNumberUseCase: FormatPhoneNumberUseCase,
    val sha256Holder: Sha256Holder,
    val fsaRepository: EventDependencies,
    val fsaEventSenderScheduler: FsaEventJobScheduler,
    val analyticsSender: AnalyticsSender,
    val advInfoRepository: AdvInfoRepository,
    val vkrRepository: ReferrerRepository,
    val vkrEventSenderScheduler: VkrEventJobScheduler,
    val vkrConfigRepository: VkrAnalyticsConfig,
    val currentTimeMillisRepository: CurrentTimeMillisRepository,
)
