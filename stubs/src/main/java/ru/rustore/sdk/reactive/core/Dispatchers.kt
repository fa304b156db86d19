// Stand-in for the RuStore reactive library (ru.rustore.sdk.reactive.core), not served here: the io
// dispatcher is a pool of daemon threads.
package ru.rustore.sdk.reactive.core

import java.util.concurrent.Executors

fun interface Dispatcher {
    fun execute(block: () -> Unit)
}

fun interface Disposable {
    fun dispose()
}

object Dispatchers {
    private val ioPool = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "rustore-io").apply { isDaemon = true }
    }

    val io: Dispatcher = Dispatcher { block -> ioPool.execute(block) }
}
