/*
 * A supplier that returns the referrer captured at construction, letting Single.from emit it
 * unchanged.
 */
package ru.rustore.sdk.install.referrer.internal

import ru.vk.store.sdk.lib.install.referrer.aidl.model.InstallReferrer

internal class ReferrerSupplier(
    private val referrer: InstallReferrer?
) : Function0<InstallReferrer?> {
    override fun invoke(): InstallReferrer? = referrer
}
