// Stand-in for the RuStore metrics library (ru.rustore.sdk.metrics), not served here: an analytics
// service, so a plain stand-in that writes each event to the log instead of the store's server.
package ru.rustore.sdk.metrics

import android.content.Context
import android.util.Log
import ru.rustore.sdk.reactive.single.Single

class MetricsEvent(val eventName: String, val eventParams: Map<String, String>)

class MetricsClient private constructor() {

    fun send(event: MetricsEvent): Single<Unit> = Single.from {
        Log.i(TAG, "${event.eventName} ${event.eventParams}")
        Unit
    }

    companion object {
        private const val TAG = "RuStoreMetrics"
        private val instance = MetricsClient()

        fun getInstance(context: Context): MetricsClient = instance
    }
}
