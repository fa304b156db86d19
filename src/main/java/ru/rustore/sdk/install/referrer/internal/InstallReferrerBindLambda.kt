/*
 * Connects to RuStore's install-referrer service on behalf of a SingleEmitter. It fails early if
 * RuStore is absent or exposes no matching service, sends a request metric, then binds with a
 * connection. On a successful bind this method emits nothing itself; the result comes later
 * through the success and error callbacks, which hold the emitter.
 */
package ru.rustore.sdk.install.referrer.internal

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import kotlin.jvm.internal.Ref
import ru.rustore.sdk.core.exception.RuStoreNotInstalledException
import ru.rustore.sdk.core.exception.RuStoreOutdatedException
import ru.rustore.sdk.core.util.RuStoreUtils
import ru.rustore.sdk.core.util.findRuStoreServiceComponentName
import ru.rustore.sdk.core.util.unbindServiceSafely
import ru.rustore.sdk.reactive.single.SingleEmitter
import ru.vk.store.sdk.lib.install.referrer.aidl.model.InstallReferrer

internal class InstallReferrerBindLambda(
    private val owner: InstallReferrerComponents,
) : (SingleEmitter<InstallReferrer?>) -> Unit {

    override fun invoke(emitter: SingleEmitter<InstallReferrer?>) {
        // This check runs before any metric or binding, so a missing store gives
        // RuStoreNotInstalledException with no other side effects.
        if (!RuStoreUtils.isRuStoreInstalled(owner.applicationContext)) {
            emitter.error(RuStoreNotInstalledException())
            return
        }

        owner.analyticsSender.apply {
            val params = mutableMapOf<String, String>().apply {
                this["sdkVersion"] = "10.6.1"
                this["appVersion"] = getAppVersionCode().toString()
            }
            addCommonParams(params)
            sendMetric("SDKInstallReferrerRefidRequest", params)
        }

        val intent = Intent("ru.vk.store.sdk.install.referrer.InstallReferrerProvider")
        val packageManager = owner.applicationContext.packageManager
        // The action is resolved against installed services and findRuStoreServiceComponentName
        // selects one. If none matches, the store is treated as outdated.
        val query = packageManager.queryIntentServices(intent, 0)
        val componentName = query.findRuStoreServiceComponentName()
        if (componentName == null) {
            emitter.error(RuStoreOutdatedException())
            return
        }
        // Setting the component makes the intent explicit, which bindService requires for
        // services.
        intent.component = componentName

        // The holder breaks a cycle: both callbacks need the connection, but the connection is
        // built from them. So the holder is filled in after the connection is constructed.
        val serviceConnectionHolder = Ref.ObjectRef<ServiceConnection?>()
        val onSuccess = ReferrerSuccessUnbinder(emitter, owner, serviceConnectionHolder)
        val onError = ReferrerErrorUnbinder(emitter, owner, serviceConnectionHolder)
        val connection = ReferrerServiceConnection(
            owner.applicationContext.packageName,
            owner.installReferrerSerializer,
            onSuccess,
            onError,
        )
        serviceConnectionHolder.element = connection

        // If bindService throws, the connection is unbound and the error goes to the emitter, so
        // the Single does not stay pending on this path.
        try {
            owner.applicationContext.bindService(
                intent,
                serviceConnectionHolder.element!!,
                Context.BIND_AUTO_CREATE,
            )
        } catch (error: Throwable) {
            owner.applicationContext.unbindServiceSafely(serviceConnectionHolder.element!!)
            emitter.error(error)
        }
    }
}
