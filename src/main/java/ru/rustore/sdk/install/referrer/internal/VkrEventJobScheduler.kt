/*
 * Schedules the VKR event sender job service to run once any network is available, with no
 * charging or idle requirement.
 */
package ru.rustore.sdk.install.referrer.internal

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import ru.rustore.sdk.install.referrer.internal.presentation.VkrEventSenderJobService

internal class VkrEventJobScheduler(
    private val applicationContext: Context
) {
    fun scheduleJob() {
        val jobScheduler = applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE)
            // If the JobScheduler system service is unavailable, the method returns quietly and
            // nothing is scheduled.
            as? JobScheduler ?: return
        val serviceName = ComponentName(applicationContext, VkrEventSenderJobService::class.java)
        val jobInfo = JobInfo.Builder(JOB_ID, serviceName)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setRequiresCharging(false)
            .setRequiresDeviceIdle(false)
            .build()

        // The fixed JOB_ID means that scheduling again replaces a pending job with the same id
        // instead of queueing a second one.
        jobScheduler.schedule(jobInfo)
    }

    companion object {
        private const val JOB_ID = 1847392653
    }
}
