/*
 * Saves the received locales map as JSON in preferences, marks locales as loaded and stamps the
 * current time as the last-modified value. It then runs the caller's callback, then every callback
 * queued on TortaFen, and finally clears that queue and the updating flag.
 */
package tortafen.octomobsdk

import com.google.gson.Gson
import java.util.Date
import tortafen.octomobsdk.shared.PrefAnalytics
import tortafen.octomobsdk.shared.PrefLocales

internal class LocalesUpdater(
    private val mapData: Map<*, *>,
    private val onDone: (() -> Unit)?,
    private val tortaFen: TortaFen
) {
    fun run() {
        PrefLocales.localesMap = Gson().toJson(mapData)
        PrefAnalytics.localesLoaded = true
        PrefLocales.lastModifiedSince =
            PrefLocales.dateFormat.format(Date()).let { "$it${if (it.contains("GMT")) "" else " GMT"}" }
        onDone?.invoke()
        tortaFen.localesOnDones.forEach { it?.invoke() }
        tortaFen.localesOnDones.clear()
        tortaFen.localesUpdating = false
    }

}
