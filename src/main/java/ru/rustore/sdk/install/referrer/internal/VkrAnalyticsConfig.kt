/*
 * Reads whether the app's manifest metadata sets the VKR analytics flag to true.
 */
package ru.rustore.sdk.install.referrer.internal

import android.content.Context
import android.content.pm.PackageManager

internal class VkrAnalyticsConfig(
    private val applicationContext: Context
) {
    /**
     * The value is computed on first access and then cached for the life of this instance.
     */
    val isVkrAnalyticsEnabled: Boolean by lazy {
        runCatching {
            val applicationInfo = applicationContext.packageManager.getApplicationInfo(
                applicationContext.packageName,
                PackageManager.GET_META_DATA
            )
            // A missing metadata bundle or key gives false, and any exception from the package
            // lookup also gives false through getOrDefault.
            applicationInfo.metaData?.getBoolean(ENABLE_VKR_ANALYTICS_KEY, false) ?: false
        }.getOrDefault(false)
    }

    companion object {
        private const val ENABLE_VKR_ANALYTICS_KEY = "ru.rustore.sdk.install.referrer.ENABLE_VKR_ANALYTICS"
    }
}
