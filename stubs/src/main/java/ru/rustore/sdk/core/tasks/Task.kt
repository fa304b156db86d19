// Stand-in for the RuStore core SDK's Task (ru.rustore.sdk.core.tasks), not served here: a one-shot
// result that its emitter completes once; listeners run on the main thread, also when added later.
package ru.rustore.sdk.core.tasks

import android.os.Handler
import android.os.Looper

class Task<T> private constructor() {

    private val lock = Any()
    private var completed = false
    private var result: T? = null
    private var error: Throwable? = null
    private val listeners = mutableListOf<() -> Unit>()

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = whenDone {
        @Suppress("UNCHECKED_CAST")
        if (error == null) listener(result as T)
    }

    fun addOnFailureListener(listener: (Throwable) -> Unit): Task<T> = whenDone {
        error?.let(listener)
    }

    fun addOnCompletionListener(listener: (Throwable?) -> Unit): Task<T> = whenDone {
        listener(error)
    }

    private fun whenDone(action: () -> Unit): Task<T> {
        val now = synchronized(lock) {
            if (!completed) listeners.add(action)
            completed
        }
        if (now) post(action)
        return this
    }

    internal fun complete(value: T?, throwable: Throwable?) {
        val pending = synchronized(lock) {
            if (completed) return
            completed = true
            result = value
            error = throwable
            listeners.toList().also { listeners.clear() }
        }
        pending.forEach(::post)
    }

    private fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    companion object {

        fun <T> create(): Pair<Task<T>, TaskEmitter<T>> {
            val task = Task<T>()
            return task to TaskEmitter(task)
        }
    }
}

/** Completes its task; only the first result counts. */
class TaskEmitter<T> internal constructor(private val task: Task<T>) {

    fun setTaskSuccessResult(value: T) = task.complete(value, null)

    fun setTaskErrorResult(error: Throwable) = task.complete(null, error)
}
