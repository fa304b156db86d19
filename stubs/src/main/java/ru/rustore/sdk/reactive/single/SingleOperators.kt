// Stand-in for the RuStore reactive library's Single operators (ru.rustore.sdk.reactive.single), not
// served here: only the operators the SDK calls. A throwing callback becomes the error downstream.
package ru.rustore.sdk.reactive.single

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import ru.rustore.sdk.reactive.core.Dispatcher
import ru.rustore.sdk.reactive.core.Disposable

private val timer = Executors.newSingleThreadScheduledExecutor { runnable ->
    Thread(runnable, "rustore-timer").apply { isDaemon = true }
}

fun <T, R> Single<T>.map(mapper: (T) -> R): Single<R> = Single.create { down ->
    down.add(observe({ value -> down.emitCatching { mapper(value) } }, down::error))
}

fun <T, R> Single<T>.flatMap(mapper: (T) -> Single<R>): Single<R> = Single.create { down ->
    down.add(observe({ value ->
        val next = try {
            mapper(value)
        } catch (error: Throwable) {
            down.error(error)
            return@observe
        }
        down.add(next.observe(down::success, down::error))
    }, down::error))
}

fun <T> Single<T>.doOnSuccess(action: (T) -> Unit): Single<T> = Single.create { down ->
    down.add(observe({ value -> down.emitCatching { action(value); value } }, down::error))
}

fun <T> Single<T>.onErrorReturn(mapper: (Throwable) -> T): Single<T> = Single.create { down ->
    down.add(observe(down::success) { error -> down.emitCatching { mapper(error) } })
}

/** Fails with [TimeoutException] when no result comes within the time given. */
fun <T> Single<T>.timeout(timeout: Long, unit: TimeUnit): Single<T> = Single.create { down ->
    val alarm = timer.schedule({ down.error(TimeoutException("No result within $timeout $unit")) }, timeout, unit)
    down.add { alarm.cancel(false) }
    down.add(observe(down::success, down::error))
}

fun <T> Single<T>.subscribeOn(dispatcher: Dispatcher): Single<T> = Single.create { down ->
    dispatcher.execute {
        if (!down.isDisposed) down.add(observe(down::success, down::error))
    }
}

fun <T> Single<T>.subscribe(onError: (Throwable) -> Unit = {}, onSuccess: (T) -> Unit = {}): Disposable =
    observe(onSuccess, onError)
