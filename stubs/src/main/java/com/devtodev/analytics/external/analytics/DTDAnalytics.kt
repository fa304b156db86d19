// Stand-in for the devtodev analytics SDK (com.devtodev:android-analytics), not served here:
// only the members the project calls; it logs and records what it is given and sends nothing.
package com.devtodev.analytics.external.analytics

import android.content.Context
import android.util.Log

object DTDAnalytics {
    private const val TAG = "DTDAnalytics"

    /** What the SDK was given, one line per call, oldest first. */
    val records = mutableListOf<String>()

    @JvmStatic
    fun initialize(appKey: String, context: Context) = record("initialize $appKey")

    @JvmStatic
    fun customEvent(eventName: String, parameters: DTDCustomEventParameters? = null) =
        record("customEvent $eventName ${parameters?.values ?: ""}".trim())

    @JvmStatic
    fun setCurrentLevel(level: Int) = record("setCurrentLevel $level")

    @JvmStatic
    fun levelUp(level: Int) = record("levelUp $level")

    @JvmStatic
    fun realCurrencyPayment(orderId: String, price: Double, productId: String, currencyCode: String) =
        record("realCurrencyPayment $orderId $price $productId $currencyCode")

    private fun record(line: String) {
        synchronized(records) { records.add(line) }
        Log.d(TAG, line)
    }
}
