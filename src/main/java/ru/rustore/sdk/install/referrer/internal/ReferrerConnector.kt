/*
 * Fetches this app's advertising info from the store's referrer service over a bound AIDL
 * connection and delivers it to a single-value emitter. requestAdvInfo resolves the service
 * component and binds to it. The inner connection then calls getAdvInfo with this package name.
 * Every outcome (success, remote error, thrown exception or disconnect) goes through finish, which
 * emits and then unbinds.
 */
package ru.rustore.sdk.install.referrer.internal

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import ru.rustore.sdk.core.exception.RuStoreException
import ru.rustore.sdk.core.exception.RuStoreOutdatedException
import ru.rustore.sdk.core.util.findRuStoreServiceComponentName
import ru.rustore.sdk.core.util.unbindServiceSafely
import ru.rustore.sdk.reactive.single.SingleEmitter
import ru.vk.store.sdk.install.referrer.GetInstallReferrerCallback
import ru.vk.store.sdk.install.referrer.InstallReferrerProvider
import ru.vk.store.sdk.lib.install.referrer.aidl.AdvInfoSerializer
import ru.vk.store.sdk.lib.install.referrer.aidl.model.AdvInfo

internal class ReferrerConnector(
    private val context: Context,
    private val binderSerializer: AdvInfoSerializer,
) {
    /**
     * Binds the store's referrer service, asks it for the advertising info of this app and unbinds
     * once the answer or an error is out.
     */
    fun requestAdvInfo(emitter: SingleEmitter<AdvInfo?>) {
        val intent = Intent("ru.vk.store.sdk.install.referrer.InstallReferrerProvider")
        intent.component = context.packageManager.queryIntentServices(intent, 0)
            .findRuStoreServiceComponentName() ?: return emitter.error(RuStoreOutdatedException())
        // A false return means no connection callback will arrive, so the error has to be emitted
        // here.
        if (!context.bindService(intent, AdvInfoConnection(emitter), Context.BIND_AUTO_CREATE)) {
            emitter.error(RuStoreException("Cannot bind the RuStore service"))
        }
    }

    private inner class AdvInfoConnection(
        private val emitter: SingleEmitter<AdvInfo?>,
    ) : ServiceConnection {

        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            try {
                InstallReferrerProvider.Stub.asInterface(binder).getAdvInfo(
                    context.packageName,
                    object : GetInstallReferrerCallback.Stub() {
                        override fun onSuccess(jsonReferrer: String?) =
                            finish(runCatching { jsonReferrer?.let(binderSerializer::fromJson) })

                        override fun onError(errorCode: Int, errorMessage: String) =
                            finish(Result.failure(RuStoreException(errorMessage)))
                    },
                )
            } catch (e: Throwable) {
                // Covers a failed stub conversion or remote call, so the emitter still completes
                // and the service is still unbound.
                finish(Result.failure(e))
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) =
            finish(Result.failure(RuStoreException("onServiceDisconnected")))

        private fun finish(result: Result<AdvInfo?>) {
            // Emits to the emitter first, then unbinds this connection through the safe helper.
            result.fold(emitter::success, emitter::error)
            context.unbindServiceSafely(this)
        }
    }
}
