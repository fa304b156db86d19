// Stand-in for the MyTracker SDK (com.my.tracker:mytracker-sdk), not served here: only the members
// the project calls; it logs and records what it is given and sends nothing.
package com.my.tracker

import android.app.Application
import android.content.Context
import android.util.Log
import java.util.UUID

object MyTracker {
    private const val TAG = "MyTracker"

    /** What the tracker was given, one line per call, oldest first. */
    val records = mutableListOf<String>()

    @JvmStatic
    fun initTracker(sdkKey: String, application: Application) = record("initTracker $sdkKey")

    @JvmStatic
    fun trackEvent(name: String, eventParams: Map<String, String>) = record("trackEvent $name $eventParams")

    @JvmStatic
    fun isDebugMode() = false

    /** A random id made once per install and kept in the app's preferences, as the SDK's is. */
    @JvmStatic
    fun getInstanceId(context: Context): String {
        val prefs = context.getSharedPreferences("mytracker", Context.MODE_PRIVATE)
        return prefs.getString("instance_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("instance_id", it).apply() }
    }

    private fun record(line: String) {
        synchronized(records) { records.add(line) }
        Log.d(TAG, line)
    }
}
