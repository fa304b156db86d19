/*
 * A map step that pairs a fixed queued event with whatever AdvInfo it receives, including null.
 */
package ru.rustore.sdk.install.referrer.internal

import ru.vk.store.sdk.lib.install.referrer.aidl.model.AdvInfo

internal class FsaEventWithAdvInfo(
    private val fsaEvent: QueuedFsaEvent
) : Function1<AdvInfo?, Pair<QueuedFsaEvent, AdvInfo?>> {
    override fun invoke(info: AdvInfo?): Pair<QueuedFsaEvent, AdvInfo?> = fsaEvent to info
}
