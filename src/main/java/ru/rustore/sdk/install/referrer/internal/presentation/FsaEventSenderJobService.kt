/*
 * On start, builds a reactive chain on the IO dispatcher that begins with the first queued FSA
 * event, passes it through the send steps and then reports the outcome to JobScheduler.
 * Dependencies are resolved lazily from the shared component provider, so nothing is built until a
 * job runs. onStartJob returns true to say the work continues in the background. onStopJob
 * disposes the chain and asks for a reschedule.
 */
package ru.rustore.sdk.install.referrer.internal.presentation

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log
import ru.rustore.sdk.install.referrer.internal.AdvInfoRepository
import ru.rustore.sdk.install.referrer.internal.AnalyticsSender
import ru.rustore.sdk.install.referrer.internal.ErrorFallbackLambda
import ru.rustore.sdk.install.referrer.internal.EventDependencies
import ru.rustore.sdk.install.referrer.internal.FirstFsaEventLambda
import ru.rustore.sdk.install.referrer.internal.FsaEventSendLambda
import ru.rustore.sdk.install.referrer.internal.FsaEventSender
import ru.rustore.sdk.install.referrer.internal.ReferrerComponents
import ru.rustore.sdk.install.referrer.internal.SendFsaEventFunction
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.flatMap
import ru.rustore.sdk.reactive.single.onErrorReturn
import ru.rustore.sdk.reactive.single.subscribe
import ru.rustore.sdk.reactive.single.subscribeOn

/**
 * Sends the queued FSA events one after another until the queue is empty. A failed send ends the
 * run and asks JobScheduler to retry later; the unsent events stay queued.
 */
internal class FsaEventSenderJobService : JobService() {

    /**
     * Lazy, so applicationContext is read only when a job runs, after the service has been
     * attached.
     */
    private val components = lazy {
        ReferrerComponents.Provider.getInstance(applicationContext).installReferrerComponents
    }
    val advInfoRepository: Lazy<AdvInfoRepository> = lazy { components.value.advInfoRepository }
    val analyticsSender: Lazy<AnalyticsSender> = lazy { components.value.analyticsSender }
    val eventDependencies: Lazy<EventDependencies> = lazy { components.value.fsaRepository }

    private var disposable: Disposable? = null

    override fun onStartJob(params: JobParameters?): Boolean {
        val dependencies = eventDependencies.value
        // The disposable is kept so that onStopJob can cancel the running chain.
        disposable = Single.from(FirstFsaEventLambda(dependencies))
            .flatMap(SendFsaEventFunction(dependencies))
            .flatMap(FsaEventSender(this))
            .flatMap(FsaEventSendLambda(this, 0))
            .onErrorReturn(ErrorFallbackLambda(0))
            .subscribeOn(Dispatchers.io)
            .subscribe(
                onError = { error ->
                    Log.e(TAG, "Sending FSA events failed", error)
                    jobFinished(params, true)
                },
                onSuccess = { sent ->
                    Log.i(TAG, "FSA events sent: $sent")
                    jobFinished(params, false)
                },
            )
        // True tells the system the job keeps running until a subscribe callback calls
        // jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        disposable?.dispose()
        // Disposes the chain started in onStartJob; returning true asks JobScheduler to reschedule
        // the job.
        return true
    }

    private companion object {
        const val TAG = "FsaEventSenderJob"
    }
}
