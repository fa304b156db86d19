// Stand-in for the RuStore reactive library's Single (ru.rustore.sdk.reactive.single), not served
// here: a lazy one-value source; nothing runs until it is subscribed.
package ru.rustore.sdk.reactive.single

import ru.rustore.sdk.reactive.core.Disposable

class Single<T> private constructor(private val source: (SingleEmitter<T>) -> Unit) {

    internal fun observe(onSuccess: (T) -> Unit, onError: (Throwable) -> Unit): SingleEmitter<T> {
        val emitter = SingleEmitter(onSuccess, onError)
        try {
            source(emitter)
        } catch (error: Throwable) {
            emitter.error(error)
        }
        return emitter
    }

    companion object {
        fun <T> create(source: (SingleEmitter<T>) -> Unit): Single<T> = Single(source)

        fun <T> from(callable: () -> T): Single<T> = Single { it.emitCatching(callable) }
    }
}

/** Hands one result downstream: only the first success or error counts, from any thread. */
class SingleEmitter<T> internal constructor(
    private val onSuccess: (T) -> Unit,
    private val onError: (Throwable) -> Unit,
) : Disposable {

    private var done = false
    private val resources = mutableListOf<Disposable>()

    val isDisposed: Boolean get() = synchronized(this) { done }

    fun success(value: T) {
        if (finish()) onSuccess(value)
    }

    fun error(error: Throwable) {
        if (finish()) onError(error)
    }

    override fun dispose() {
        finish()
    }

    internal fun emitCatching(block: () -> T) {
        val value = try {
            block()
        } catch (e: Throwable) {
            error(e)
            return
        }
        success(value)
    }

    internal fun add(resource: Disposable) {
        val disposeNow = synchronized(this) {
            if (!done) resources.add(resource)
            done
        }
        if (disposeNow) resource.dispose()
    }

    private fun finish(): Boolean {
        val toDispose = synchronized(this) {
            if (done) return false
            done = true
            resources.toList().also { resources.clear() }
        }
        toDispose.forEach { it.dispose() }
        return true
    }
}
