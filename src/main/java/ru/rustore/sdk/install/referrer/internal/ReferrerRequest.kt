package ru.rustore.sdk.install.referrer.internal

import ru.rustore.sdk.reactive.single.SingleEmitter
import ru.vk.store.sdk.lib.install.referrer.aidl.model.AdvInfo

/**
 * Source of a Single that asks the store for the advertising info.
 */
internal class ReferrerRequest(
    private val connector: ReferrerConnector
) : (SingleEmitter<AdvInfo?>) -> Unit {
    override fun invoke(emitter: SingleEmitter<AdvInfo?>) = connector.requestAdvInfo(emitter)
}
