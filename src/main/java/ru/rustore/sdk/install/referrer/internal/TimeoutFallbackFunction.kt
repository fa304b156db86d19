package ru.rustore.sdk.install.referrer.internal

import java.util.concurrent.TimeoutException
import ru.vk.store.sdk.lib.install.referrer.aidl.model.AdvInfo

/**
 * A timed-out advertising-info request gives null; any other error is rethrown.
 */
internal object TimeoutFallbackFunction : (Throwable) -> AdvInfo? {
    override fun invoke(error: Throwable): AdvInfo? = if (error is TimeoutException) null else throw error
}
