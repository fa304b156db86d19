/*
 * When the bound service connects, asks it over AIDL for this application's install referrer and
 * routes the outcome to the success or error unbinder. The JSON reply is parsed by the serializer,
 * and a null reply is passed on as null. Parse failures, remote call failures, service-reported
 * errors and disconnection all become a RuStoreException given to onError. That exception has an
 * empty message when the throwable has none.
 */
package ru.rustore.sdk.install.referrer.internal

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import ru.rustore.sdk.core.exception.RuStoreException
import ru.vk.store.sdk.install.referrer.GetInstallReferrerCallback
import ru.vk.store.sdk.install.referrer.InstallReferrerProvider
import ru.vk.store.sdk.lib.install.referrer.aidl.InstallReferrerSerializer

internal class ReferrerServiceConnection(
    private val applicationId: String,
    private val installReferrerSerializer: InstallReferrerSerializer,
    private val onSuccess: ReferrerSuccessUnbinder,
    private val onError: ReferrerErrorUnbinder,
) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        val serviceClient = InstallReferrerProvider.Stub.asInterface(binder)
        val callback = object : GetInstallReferrerCallback.Stub() {
            override fun onSuccess(jsonReferrer: String?) {
                try {
                    val referrer = jsonReferrer?.let(installReferrerSerializer::fromJson)
                    onSuccess(referrer)
                } catch (e: Throwable) {
                    onError(RuStoreException(e.message ?: ""))
                }
            }

            // errorCode is dropped; only the message reaches the error handler.
            override fun onError(errorCode: Int, errorMessage: String) {
                onError(RuStoreException(errorMessage))
            }
        }
        try {
            serviceClient.getInstallReferrer(applicationId, callback)
        } catch (e: Throwable) {
            onError(RuStoreException(e.message ?: ""))
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        onError(RuStoreException("onServiceDisconnected"))
    }
}
