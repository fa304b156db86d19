/*
 * Replaces the single background job that runs FsaEventSenderJobService, keyed by one fixed job
 * id.
 */
package ru.rustore.sdk.install.referrer.internal

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import ru.rustore.sdk.install.referrer.internal.presentation.FsaEventSenderJobService

internal class FsaEventJobScheduler(private val applicationContext: Context) {

    fun rescheduleEventJob() {
        // With no JobScheduler service, nothing is scheduled and no error is raised.
        val jobScheduler = applicationContext.getSystemService(JobScheduler::class.java) ?: return

        // Cancelling the fixed id first clears any existing instance before the new one is
        // scheduled.
        jobScheduler.cancel(EVENT_JOB_ID)

        val componentName = ComponentName(applicationContext, FsaEventSenderJobService::class.java)
        // The job is not persisted, so it does not survive a reboot. Failed runs retry after 30 s,
        // then with exponentially growing delays.
        val jobInfo = JobInfo.Builder(EVENT_JOB_ID, componentName)
            .setPersisted(false)
            .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .build()

        jobScheduler.schedule(jobInfo)
    }

    companion object {
        private const val EVENT_JOB_ID = 1847392651
    }
}
