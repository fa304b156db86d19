/*
 * A map step that ignores its Unit input and returns the referrer captured at construction, which
 * may be null.
 */
package ru.rustore.sdk.install.referrer.internal

import ru.vk.store.sdk.lib.install.referrer.aidl.model.InstallReferrer

internal class ReferrerResultMapper(
    private val referrer: InstallReferrer?
) : Function1<Unit, InstallReferrer?> {
    override fun invoke(it: Unit): InstallReferrer? = referrer
}
