/*
 * Builds a new pool on each call with two core threads, a maximum of four, a 60-second keep-alive
 * and an unbounded task queue.
 */
package ru.rustore.sdk.imaging.internal

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class ExecutorFactory : () -> ThreadPoolExecutor {
    override fun invoke() = ThreadPoolExecutor(2, 4, 60L, TimeUnit.SECONDS, LinkedBlockingQueue())

    companion object {
        val instance = ExecutorFactory()
    }
}
