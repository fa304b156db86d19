/*
 * A success callback for the referrer binding: it emits the referrer, possibly null, then unbinds
 * the connection held in the shared Ref.
 */
package ru.rustore.sdk.install.referrer.internal

import android.content.ServiceConnection
import kotlin.jvm.internal.Ref
import ru.rustore.sdk.core.util.unbindServiceSafely
import ru.rustore.sdk.reactive.single.SingleEmitter
import ru.vk.store.sdk.lib.install.referrer.aidl.model.InstallReferrer

internal class ReferrerSuccessUnbinder(
    private val emitter: SingleEmitter<InstallReferrer?>,
    private val service: InstallReferrerComponents,
    private val serviceConnection: Ref.ObjectRef<ServiceConnection?>
) : Function1<InstallReferrer?, Unit> {
    override fun invoke(referrer: InstallReferrer?) {
        // Emitting comes before unbinding, so the subscriber gets the result before the connection
        // is released.
        emitter.success(referrer)
        service.applicationContext.unbindServiceSafely(serviceConnection.element)
    }
}
