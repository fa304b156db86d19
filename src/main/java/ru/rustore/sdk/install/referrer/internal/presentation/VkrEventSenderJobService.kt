/*
 * On start, loads the stored VKR event, processes it on the IO dispatcher and then calls
 * jobFinished. On error it first reports through ErrorMetricsLambda and requests a reschedule; on
 * success it requests none.
 */
package ru.rustore.sdk.install.referrer.internal.presentation

import android.app.job.JobParameters
import android.app.job.JobService
import ru.rustore.sdk.install.referrer.internal.ErrorMetricsLambda
import ru.rustore.sdk.install.referrer.internal.LoadLocalEventLambda
import ru.rustore.sdk.install.referrer.internal.ProcessVkrEventLambda
import ru.rustore.sdk.install.referrer.internal.ReferrerComponents
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.flatMap
import ru.rustore.sdk.reactive.single.subscribe
import ru.rustore.sdk.reactive.single.subscribeOn

/**
 * Sends the stored VKR proxy event, if any, and deletes it once sent. A failure is reported as a
 * metric and the job is retried later with the event still stored.
 */
internal class VkrEventSenderJobService : JobService() {

    private var disposable: Disposable? = null

    override fun onStartJob(params: JobParameters?): Boolean {
        // Components are fetched on each start rather than kept in a field.
        val components = ReferrerComponents.Provider.getInstance(applicationContext).installReferrerComponents
        val repository = components.vkrRepository
        disposable = Single.from(LoadLocalEventLambda(repository))
            .flatMap(ProcessVkrEventLambda(repository))
            .subscribeOn(Dispatchers.io)
            .subscribe(
                onError = { error ->
                    ErrorMetricsLambda(components)(error)
                    jobFinished(params, true)
                },
                onSuccess = { jobFinished(params, false) },
            )
        // True keeps the job alive until a subscribe callback calls jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // Cancels the chain started in onStartJob; returning true asks JobScheduler to reschedule
        // the job.
        disposable?.dispose()
        return true
    }
}
