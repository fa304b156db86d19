/*
 * An error handler that drops any Throwable and yields a null AdvInfo.
 */
package ru.rustore.sdk.install.referrer.internal

import ru.vk.store.sdk.lib.install.referrer.aidl.model.AdvInfo

internal object NullOnErrorFunction : Function1<Throwable, AdvInfo?> {
    override fun invoke(it: Throwable): AdvInfo? = null
}
