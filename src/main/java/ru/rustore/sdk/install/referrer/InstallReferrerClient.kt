/*
 * Offers install-referrer lookups and event sending as Task results backed by reactive Single
 * chains. Each asynchronous method creates a task with its emitter and runs its chain on the io
 * dispatcher. The chain sends the error or the value to the emitter, and the subscription is
 * disposed once the task completes. Both referrer lookups share the same bind, response and
 * check-and-fetch steps through the controller from the service locator, and differ only in how
 * the fetched record is mapped. The debug and availability checks run synchronously against the
 * package manager.
 */
package ru.rustore.sdk.install.referrer

import android.content.Context
import android.content.Intent
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.core.util.RuStoreUtils
import ru.rustore.sdk.core.util.findRuStoreServiceComponentName
import ru.rustore.sdk.install.referrer.internal.ClearSchedulerLambda
import ru.rustore.sdk.install.referrer.internal.FormatPhoneNumberLambda
import ru.rustore.sdk.install.referrer.internal.FsaEventTypeNameProvider
import ru.rustore.sdk.install.referrer.internal.InstallReferrerBindLambda
import ru.rustore.sdk.install.referrer.internal.InstallReferrerComponents
import ru.rustore.sdk.install.referrer.internal.InstallReferrerMapper
import ru.rustore.sdk.install.referrer.internal.InstallReferrerV2Mapper
import ru.rustore.sdk.install.referrer.internal.ReferrerCheckAndFetch
import ru.rustore.sdk.install.referrer.internal.ReferrerComponents
import ru.rustore.sdk.install.referrer.internal.ReferrerResponseLambda
import ru.rustore.sdk.install.referrer.model.FsaEvent
import ru.rustore.sdk.install.referrer.model.InstallReferrer
import ru.rustore.sdk.install.referrer.model.InstallReferrerV2
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.doOnSuccess
import ru.rustore.sdk.reactive.single.flatMap
import ru.rustore.sdk.reactive.single.map
import ru.rustore.sdk.reactive.single.subscribe
import ru.rustore.sdk.reactive.single.subscribeOn

class InstallReferrerClient(context: Context) {

    /**
     * The locator is built from the application context, so the Context passed in, such as an
     * Activity, is not handed on.
     */
    private val serviceLocator = ReferrerComponents
        .Provider
        .getInstance(context.applicationContext)

    private val applicationContext = context.applicationContext
    private val installReferrerController: InstallReferrerComponents = serviceLocator.installReferrerComponents
    private val installReferrerMapper: InstallReferrerMapper = serviceLocator.installReferrerMapper
    private val installReferrerV2Mapper: InstallReferrerV2Mapper = serviceLocator.installReferrerV2Mapper

    fun getInstallReferrer(): Task<InstallReferrer?> {
        val (task, emitter) = Task.create<InstallReferrer?>()
        // Steps run in order: bind to the service, handle its response as a side effect, then
        // check and fetch the referrer. subscribeOn moves the subscription, and with it the
        // binding, onto the io dispatcher.
        val disposable = Single
            .create(InstallReferrerBindLambda(installReferrerController))
            .doOnSuccess(
                ReferrerResponseLambda(installReferrerController)
            )
            .flatMap(ReferrerCheckAndFetch(installReferrerController))
            .subscribeOn(Dispatchers.io)
            .map { referrer ->
                if (referrer != null) {
                    // A missing package name or referrer id becomes an empty string and a missing
                    // timestamp becomes 0; the version code and UTM fields keep their nulls.
                    InstallReferrer(
                        packageName = referrer.packageName ?: "",
                        referrerId = referrer.referrerId ?: "",
                        receivedTimestamp = referrer.receivedTimestamp ?: 0,
                        installAppTimestamp = referrer.installAppTimestamp ?: 0,
                        senderVersionCode = referrer.versionCode,
                        utmSource = referrer.utmSource,
                        utmMedium = referrer.utmMedium,
                        utmCampaign = referrer.utmCampaign,
                        utmGroup = referrer.utmGroup,
                        utmBanner = referrer.utmBanner,
                        utmContent = referrer.utmContent,
                        utmTerm = referrer.utmTerm
                    )
                } else { null }
            }
            .subscribe(
                {
                    // The first callback takes the failure and the second takes the mapped
                    // referrer, which is null when none was fetched.
                    emitter.setTaskErrorResult(it)
                },
                {
                    emitter.setTaskSuccessResult(it)
                }
            )
        // Completing the task with either result disposes the subscription, so the chain is
        // released once a result is set.
        task.addOnCompletionListener { disposable.dispose() }
        return task
    }

    fun getInstallReferrerV2(): Task<InstallReferrerV2?> {
        val (task, emitter) = Task.create<InstallReferrerV2?>()
        val disposable = Single
            .create(InstallReferrerBindLambda(installReferrerController))
            .doOnSuccess(ReferrerResponseLambda(installReferrerController))
            .flatMap(ReferrerCheckAndFetch(installReferrerController))
            .subscribeOn(Dispatchers.io)
            .map { referrer ->
                if (referrer != null) {
                    // Millisecond timestamps are converted to seconds; server values take precedence
                    val receivedSeconds = referrer.receivedTimestamp?.let { it / 1000L } ?: 0L
                    // Integer division truncates, so 5_999 ms becomes 5 s, and a null timestamp
                    // gives 0.
                    val installSeconds = referrer.installAppTimestamp?.let { it / 1000L } ?: 0L
                    // Arguments are positional and must follow the constructor's order. With no
                    // server click time, the fourth value falls back to receivedSeconds, for
                    // example 5 in the case above.
                    InstallReferrerV2(
                        referrer.referrerId ?: "",
                        receivedSeconds,
                        installSeconds,
                        referrer.clickTimestampServerSeconds ?: receivedSeconds,
                        referrer.installBeginTimestampServerSeconds ?: installSeconds,
                        referrer.isGooglePlayInstant,
                        referrer.isFromRuStore
                    )
                } else { null }
            }
            .subscribe(
                {
                    emitter.setTaskErrorResult(it)
                },
                {
                    emitter.setTaskSuccessResult(it)
                }
            )
        task.addOnCompletionListener { disposable.dispose() }
        return task
    }

    /**
     * Chains the event-type-name step, the phone-number formatting step and, after success, the
     * scheduler-clearing step, all given the same controller and event. The chain's final value is
     * dropped, and the task completes with Unit.
     */
    fun sendFsaEvent(fsaEvent: FsaEvent): Task<Unit> {
        val (task, emitter) = Task.create<Unit>()
        val disposable = Single
            .from(FsaEventTypeNameProvider(installReferrerController, fsaEvent))
            .flatMap(FormatPhoneNumberLambda(installReferrerController, fsaEvent))
            .doOnSuccess(ClearSchedulerLambda(installReferrerController))
            .subscribeOn(Dispatchers.io)
            .subscribe(
                {
                    emitter.setTaskErrorResult(it)
                },
                {
                    emitter.setTaskSuccessResult(Unit)
                }
            )
        task.addOnCompletionListener { disposable.dispose() }
        return task
    }

    fun getDebugInfo(): String {
        // Each call queries the package manager afresh, with nothing cached, and the installed
        // check runs again inside isReferrerServiceAvailable.
        val isRuStoreInstalled = RuStoreUtils.isRuStoreInstalled(applicationContext)
        val isServiceAvailable = isReferrerServiceAvailable()
        val appPackage = applicationContext.packageName

        return buildString {
            append("InstallReferrerClient debug info:").append('\n')
            append("  RuStore installed: $isRuStoreInstalled").append('\n')
            append("  Service available: $isServiceAvailable").append('\n')
            append("  App package: $appPackage").append('\n')
        }
    }

    fun isReferrerServiceAvailable(): Boolean {
        // The && short-circuits, so the service query runs only when RuStore is installed;
        // runCatching turns any exception from the query or the lookup into false.
        return RuStoreUtils.isRuStoreInstalled(applicationContext) && runCatching {
            val intent = Intent("ru.vk.store.sdk.install.referrer.InstallReferrerProvider")
            val resolveInfoList = applicationContext.packageManager.queryIntentServices(intent, 0)
            // True only when findRuStoreServiceComponentName picks a component from the services
            // that answer the referrer action.
            resolveInfoList.findRuStoreServiceComponentName() != null
        }.getOrDefault(false)
    }
}
