/*
 * Starts each analytics provider whose stored key or token is present, unwrapping it first, and
 * writes the IDs some providers return into PrefAnalytics. Each provider runs inside start, so its
 * exception is logged and the next provider is still tried. Once every block has run, the ready
 * flag is raised and the stored analytic data is released. pubEvent only forwards a game event to
 * the external sender.
 */
package tortafen.octomobsdk.features.analytics

import android.app.Application
import android.util.Log
import com.amplitude.api.Amplitude
import com.appsflyer.AppsFlyerLib
import com.devtodev.analytics.external.analytics.DTDAnalytics
import com.my.tracker.MyTracker
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig
import io.appmetrica.analytics.StartupParamsCallback
import tortafen.octomobsdk.events.releaseStoredAnalyticData
import tortafen.octomobsdk.events.sendExternalAnalyticEvent
import tortafen.octomobsdk.extensions.unwrap
import tortafen.octomobsdk.shared.PrefAnalytics
import tortafen.octomobsdk.shared.PrefUser

/**
 * Starts the analytics providers whose keys the config stored. Events sent before that are
 * buffered and replayed once it is ready. Firebase and Facebook are started by the SDK core and
 * Auth, Mixpanel on each send.
 */
class Analytic(private val application: Application) {

    /**
     * Becomes true once initAnalytics has tried every provider, even if none started. The class
     * never sets it back to false.
     */
    var isAnalyticReady = false
        private set

    fun initAnalytics() {
        // Each provider starts on its own, so one failing leaves the others running.
        PrefUser.amplitudeKey?.let { key ->
            start("amplitude") { Amplitude.getInstance().initialize(application, key.unwrap()) }
        }
        PrefUser.appsflyerToken?.let { key ->
            start("appsflyer") {
                AppsFlyerLib.getInstance().apply {
                    setHost("", PrefUser.appsflyerHost)
                    init(key.unwrap(), null, application)
                    start(application)
                    PrefAnalytics.appsFlyerId = getAppsFlyerUID(application) ?: ""
                }
            }
        }
        PrefUser.myTrackerToken?.let { key -> start("mytracker") { MyTracker.initTracker(key.unwrap(), application) } }
        PrefUser.devToDevAppID?.let { key -> start("devtodev") { DTDAnalytics.initialize(key.unwrap(), application) } }
        PrefUser.appMetricaToken?.let { key ->
            start("appmetrica") {
                AppMetrica.activate(application, AppMetricaConfig.newConfigBuilder(key.unwrap()).build())
                // Only the device id hash is asked for. It arrives later through the callback and
                // becomes null when the result is null.
                AppMetrica.requestStartupParams(application, object : StartupParamsCallback {
                    override fun onReceive(result: StartupParamsCallback.Result?) {
                        PrefAnalytics.appMetricaDeviceIdHash = result?.deviceIdHash
                    }

                    override fun onRequestError(reason: StartupParamsCallback.Reason, result: StartupParamsCallback.Result?) {
                        // A failed request is only logged, so the stored hash keeps its earlier
                        // value.
                        Log.w(TAG, "AppMetrica startup params: ${reason.value}")
                    }
                }, listOf(StartupParamsCallback.APPMETRICA_DEVICE_ID_HASH))
            }
        }
        // Raised before the release, so anything that checks isAnalyticReady during the replay
        // already sees true.
        isAnalyticReady = true
        releaseStoredAnalyticData()
    }

    /** The game's own events. */
    fun pubEvent(eventName: String, data: Any?) {
        sendExternalAnalyticEvent(eventName, data)
    }

    private inline fun start(provider: String, block: () -> Unit) {
        // runCatching catches any Throwable the block throws, including Errors. The failure is
        // logged with the provider's name and swallowed.
        runCatching(block).onFailure { Log.e(TAG, "$provider init failed: ${it.localizedMessage}") }
    }

    companion object {
        const val TAG = "TortaFen.Analytic"
    }
}
