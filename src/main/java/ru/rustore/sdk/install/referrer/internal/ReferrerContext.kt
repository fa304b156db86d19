/*
 * Pairs an Android context with the shared clock source, for code that needs both.
 */
package ru.rustore.sdk.install.referrer.internal

import android.content.Context

internal class ReferrerContext(
    val context: Context,
    val currentTimeMillisRepository: CurrentTimeMillisRepository
)
