/*
 * Each call builds a Scheduler whose Handler posts to the main thread's looper; instance is one
 * shared factory.
 */
package ru.rustore.sdk.imaging.internal

import android.os.Handler
import android.os.Looper

internal class SchedulerFactory : () -> Scheduler {
    override fun invoke() = Scheduler(Handler(Looper.getMainLooper()))

    companion object {
        val instance = SchedulerFactory()
    }
}
