/*
 * An error callback for the referrer binding: it fails the emitter with the RuStoreException, then
 * unbinds the connection held in the shared Ref.
 */
package ru.rustore.sdk.install.referrer.internal

import android.content.ServiceConnection
import kotlin.jvm.internal.Ref
import ru.rustore.sdk.core.exception.RuStoreException
import ru.rustore.sdk.core.util.unbindServiceSafely
import ru.rustore.sdk.reactive.single.SingleEmitter
import ru.vk.store.sdk.lib.install.referrer.aidl.model.InstallReferrer

internal class ReferrerErrorUnbinder(
    private val emitter: SingleEmitter<InstallReferrer?>,
    private val service: InstallReferrerComponents,
    private val serviceConnection: Ref.ObjectRef<ServiceConnection?>
) : Function1<RuStoreException, Unit> {
    override fun invoke(error: RuStoreException) {
        emitter.error(error)
        // The element is read at call time, so this sees a connection stored into the Ref after
        // construction.
        service.applicationContext.unbindServiceSafely(serviceConnection.element)
    }
}
