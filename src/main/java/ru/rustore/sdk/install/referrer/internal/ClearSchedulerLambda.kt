/*
 * Turns a completed Unit result into a reschedule of the FSA event sender job.
 */
package ru.rustore.sdk.install.referrer.internal

internal class ClearSchedulerLambda(
    private val dependencies: InstallReferrerComponents
) : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        dependencies.fsaEventSenderScheduler.rescheduleEventJob()
    }
}
