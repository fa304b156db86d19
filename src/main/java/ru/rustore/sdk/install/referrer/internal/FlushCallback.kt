/*
 * Ignores its Unit argument and asks the components' event scheduler to schedule its job.
 */
package ru.rustore.sdk.install.referrer.internal

internal class FlushCallback(
    private val installReferrerService: InstallReferrerComponents,
) : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        installReferrerService.vkrEventSenderScheduler.scheduleJob()
    }
}
