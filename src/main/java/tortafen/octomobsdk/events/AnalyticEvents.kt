/*
 * Delivers game analytic events and user properties to several third-party analytics SDKs, and
 * holds them back until the SDK can deliver them. Every call goes through setAnalyticUserProperty
 * or the private sendAnalyticEvent. When TortaFen.instance is unavailable, its analytic is null or
 * not ready, the item is appended to tempProperties or tempEvents. releaseStoredAnalyticData later
 * replays these buffers, properties first and then events, keeping each event's original
 * timestamp. Once the SDK is ready, an event either goes to AppsFlyer alone or to every provider
 * in turn, each send wrapped in runCatching. Level-up and entrance events also trigger backend
 * requests.
 */
package tortafen.octomobsdk.events

import android.os.Bundle
import android.util.Log

import com.amplitude.api.Amplitude
import com.amplitude.api.Identify
import com.appsflyer.AppsFlyerLib
import com.devtodev.analytics.external.analytics.DTDAnalytics
import com.devtodev.analytics.external.analytics.DTDCustomEventParameters
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.my.tracker.MyTracker

import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.ValidationException

import tortafen.common.extensions.launchRequest
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.isDebugMode
import tortafen.octomobsdk.network.TortafenApi
import tortafen.octomobsdk.network.request.jsinterface.EntranceRequest
import tortafen.octomobsdk.network.request.jsinterface.LevelUpRequest
import tortafen.octomobsdk.shared.PrefAnalytics
import tortafen.octomobsdk.shared.PrefSession
import tortafen.octomobsdk.shared.PrefUser

import org.json.JSONException
import org.json.JSONObject

/**
 * These two names get extra handling in sendAnalyticEvent. A level-up also sends a server request,
 * a user property and DevToDev level calls. An entrance with a String nickname stores it and sends
 * a server request.
 */
const val GAME_ON_ENTRANCE_WITH_NICKNAME = "game.entrance"
const val GAME_LEVEL_UP = "game.levelUp"

const val AUTH_ERROR = "auth_error"
const val BILLING_ERROR = "billing_error"
/**
 * sendAppsflyerEvent skips this name, so purchases never reach AppsFlyer through this file.
 */
const val BILLING_PURCHASE = "billing_purchase"

const val PROP_REFERER = "referer"
const val PROP_REFERER_CLICK = "prop_referer_click"
const val PROP_REFERER_BEGIN = "prop_referer_begin"

/**
 * Created on the first Facebook send after FacebookSdk is initialized, then reused for every later
 * event.
 */
var fbLogger: AppEventsLogger? = null

/**
 * Buffers for data that arrived before analytics were ready. They are filled in insertion order,
 * replayed in that order and cleared only after replay.
 */
private val tempProperties = mutableListOf<UserProperty>()
private val tempEvents = mutableListOf<Event>()

/**
 * TortaFen.instance can throw before the SDK is set up. Any failure becomes null here, so callers
 * buffer the data instead of crashing.
 */
private fun getTortaFenOrNull(): TortaFen? = runCatching { TortaFen.instance }.getOrNull()

/**
 * Returns true in debug mode. Otherwise, or when no instance exists yet, the result comes from the
 * persisted PrefAnalytics flag.
 */
private fun isDebugEventAllowed(): Boolean {
    val tortafen = getTortaFenOrNull()
    if (tortafen != null && tortafen.isDebugMode()) return true
    return PrefAnalytics.debugEventsEnabled
}

/**
 * Each buffered item goes back through the normal send path. That path delivers it only if the
 * analytic is ready at that moment.
 */
internal fun releaseStoredAnalyticData() {
    releaseTempProperties()
    releaseTempEvents()
}

private fun releaseTempEvents() {
    for (event in tempEvents)
        // The stored createdAtMs is passed on, so an osdk_ event replayed later still carries the
        // time it was first recorded.
        sendAnalyticEvent(event.eventName, event.data, event.createdAtMs)

    tempEvents.clear()
}

private fun releaseTempProperties() {
    for (property in tempProperties) {
        setAnalyticUserProperty(property.property, property.propertyValue)
    }
    tempProperties.clear()
}

/**
 * A property reaches only Amplitude and Mixpanel. It is buffered in three cases: no instance, a
 * null analytic, or an analytic that is not ready.
 */
fun setAnalyticUserProperty(property: String, value: Any? = null) {
    val tortafen = getTortaFenOrNull()
    if (tortafen == null) {
        tempProperties.add(UserProperty(property, value))
    } else {
        if (tortafen.analytic != null) {
            if (tortafen.analytic?.isAnalyticReady == true) {
                // Sending if sdk initialized or release temp properties
                sendAmplitudeUserProperties(property, value)
                sendMixpanelUserProps(property, value)
                if (tortafen.isDebugMode()) {
                    Log.d("TortaFen.Analytic", "Sending user property $property")
                }
            } else {
                tempProperties.add(UserProperty(property, value))
            }
        } else {
            tempProperties.add(UserProperty(property, value))
        }
    }
}

fun sendAnalyticEvent(eventName: String, data: Any? = null) {
    // The public entry point stamps the event with the current time. The replay path passes the
    // stored time instead.
    sendAnalyticEvent(eventName, data, System.currentTimeMillis())
}

/**
 * Adds a timestamp only for names starting with "osdk_". For example, at time 1000, null becomes
 * {event_ts_ms=1000}, and {"a"=1, 2="x"} becomes {a=1, event_ts_ms=1000}. Any other data, such as
 * the String "abc", and any event without the prefix are returned unchanged.
 */
private fun withEventTimestamp(eventName: String, data: Any?, createdAtMs: Long): Any? {
    if (!eventName.startsWith("osdk_")) return data
    return when (data) {
        null -> mapOf("event_ts_ms" to createdAtMs)
        is Map<*, *> -> {
            // Copies into a new mutable map, so the caller's map is never modified. Entries whose
            // key is not a String are dropped.
            val payload = data.entries
                .mapNotNull { (key, value) ->
                    val keyString = key as? String ?: return@mapNotNull null
                    keyString to value
                }
                .toMap(mutableMapOf())
            // An event_ts_ms supplied by the caller is kept and not overwritten.
            if ("event_ts_ms" !in payload) {
                payload["event_ts_ms"] = createdAtMs
            }
            payload
        }
        else -> data
    }
}

// Runs one provider's send and logs the outcome in debug mode.
private inline fun sendToProvider(
    provider: String,
    eventName: String,
    payload: Any?,
    tortaFen: TortaFen,
    send: () -> Unit
) {
    // Exceptions from send are caught here. The outcome shows up only in Logcat, and only in debug
    // mode.
    runCatching { send() }
        .onSuccess {
            if (tortaFen.isDebugMode()) {
                Log.d("TortaFen.Analytic", "Event '$eventName' sent to $provider payload=$payload")
            }
        }
        .onFailure {
            if (tortaFen.isDebugMode()) {
                Log.e("TortaFen.Analytic", "Event '$eventName' failed for $provider: ${it.localizedMessage}")
            }
        }
}

/**
 * Buffers the event unless the SDK is ready. Otherwise it routes the event to the providers and
 * adds the level-up and entrance side effects.
 */
private fun sendAnalyticEvent(eventName: String, data: Any? = null, createdAtMs: Long) {
    val tortafen = getTortaFenOrNull()
    if (tortafen == null) {
        tempEvents.add(Event(eventName, data, createdAtMs))
    } else {
        if (tortafen.analytic != null) {
            if (tortafen.analytic?.isAnalyticReady == true) {
                // A debug-only event is dropped, not buffered, when debug events are not allowed.
                // The check runs only once the SDK is ready, so buffered debug-only events are
                // filtered at replay time.
                if (eventName in AnalyticEventRoutes.debugOnly && !isDebugEventAllowed()) {
                    return
                }
                // Sending if sdk initialized or release temp events
                val eventData = withEventTimestamp(eventName, data, createdAtMs)

                // Events routed to AppsFlyer go to AppsFlyer alone. They skip the other providers
                // and the level-up and entrance handling.
                if (eventName in AnalyticEventRoutes.appsflyerEvents) {
                    runCatching { sendAppsflyerEvent(eventName, eventData) }
                        .onSuccess {
                            if (tortafen.isDebugMode()) {
                                Log.d("TortaFen.Analytic", "Event '$eventName' sent to appsflyer payload=$eventData")
                            }
                        }
                        .onFailure {
                            if (tortafen.isDebugMode()) {
                                Log.e("TortaFen.Analytic", "Event '$eventName' failed for appsflyer: ${it.localizedMessage}")
                            }
                        }
                } else {
                    // Only Firebase gets dots replaced, so "game.levelUp" is logged as
                    // "game_levelUp". Every other provider gets the original name.
                    runCatching { sendFireBaseEvent(eventName.replace(".", "_"), eventData) }
                        .onSuccess {
                            if (tortafen.isDebugMode()) {
                                Log.d("TortaFen.Analytic", "Event '$eventName' sent to firebase payload=$eventData")
                            }
                        }
                        .onFailure {
                            if (tortafen.isDebugMode()) {
                                Log.e("TortaFen.Analytic", "Event '$eventName' failed for firebase: ${it.localizedMessage}")
                            }
                        }

                    runCatching { sendAmplitudeEvent(eventName, eventData) }
                        .onSuccess {
                            if (tortafen.isDebugMode()) {
                                Log.d("TortaFen.Analytic", "Event '$eventName' sent to amplitude payload=$eventData")
                            }
                        }
                        .onFailure {
                            if (tortafen.isDebugMode()) {
                                Log.e("TortaFen.Analytic", "Event '$eventName' failed for amplitude: ${it.localizedMessage}")
                            }
                        }

                    runCatching { sendFacebookEvent(eventName, eventData) }
                        .onSuccess {
                            if (tortafen.isDebugMode()) {
                                Log.d("TortaFen.Analytic", "Event '$eventName' sent to facebook payload=$eventData")
                            }
                        }
                        .onFailure {
                            if (tortafen.isDebugMode()) {
                                Log.e("TortaFen.Analytic", "Event '$eventName' failed for facebook: ${it.localizedMessage}")
                            }
                        }
                    // In the fan-out, each provider has its own runCatching. A failure in
                    // AppsFlyer, for example, does not stop DevToDev, MyTracker, Mixpanel or
                    // AppMetrica from being called.
                    runCatching { sendAppsflyerEvent(eventName, eventData) }
                        .onSuccess {
                            if (tortafen.isDebugMode()) {
                                Log.d("TortaFen.Analytic", "Event '$eventName' sent to appsflyer payload=$eventData")
                            }
                        }
                        .onFailure {
                            if (tortafen.isDebugMode()) {
                                Log.e("TortaFen.Analytic", "Event '$eventName' failed for appsflyer: ${it.localizedMessage}")
                            }
                        }

                    runCatching { sendDevToDevEvent(eventName, eventData) }
                        .onSuccess {
                            if (tortafen.isDebugMode()) {
                                Log.d("TortaFen.Analytic", "Event '$eventName' sent to devtodev payload=$eventData")
                            }
                        }
                        .onFailure {
                            if (tortafen.isDebugMode()) {
                                Log.e("TortaFen.Analytic", "Event '$eventName' failed for devtodev: ${it.localizedMessage}")
                            }
                        }

                    runCatching { sendMyTrackerEvent(eventName, eventData) }
                        .onSuccess {
                            if (tortafen.isDebugMode()) {
                                Log.d("TortaFen.Analytic", "Event '$eventName' sent to mytracker payload=$eventData")
                            }
                        }
                        .onFailure {
                            if (tortafen.isDebugMode()) {
                                Log.e("TortaFen.Analytic", "Event '$eventName' failed for mytracker: ${it.localizedMessage}")
                            }
                        }

                    runCatching { sendMixpanelEvent(eventName, eventData) }
                        .onSuccess {
                            if (tortafen.isDebugMode()) {
                                Log.d("TortaFen.Analytic", "Event '$eventName' sent to mixpanel payload=$eventData")
                            }
                        }
                        .onFailure {
                            if (tortafen.isDebugMode()) {
                                Log.e("TortaFen.Analytic", "Event '$eventName' failed for mixpanel: ${it.localizedMessage}")
                            }
                        }

                    runCatching { sendAppMetricaEvent(eventName, eventData) }
                        .onSuccess {
                            if (tortafen.isDebugMode()) {
                                Log.d("TortaFen.Analytic", "Event '$eventName' sent to appmetrica payload=$eventData")
                            }
                        }
                        .onFailure {
                            if (tortafen.isDebugMode()) {
                                Log.e("TortaFen.Analytic", "Event '$eventName' failed for appmetrica: ${it.localizedMessage}")
                            }
                        }

                    runCatching { sendHuaweiEvent(eventName, eventData) }
                        .onSuccess {
                            if (tortafen.isDebugMode()) {
                                Log.d("TortaFen.Analytic", "Event '$eventName' sent to huawei payload=$eventData")
                            }
                        }
                        .onFailure {
                            if (tortafen.isDebugMode()) {
                                Log.e("TortaFen.Analytic", "Event '$eventName' failed for huawei: ${it.localizedMessage}")
                            }
                        }

                    // Parses the level from the raw data. Int 5 stays 5, "5" becomes 5, and "abc",
                    // null or any other type becomes -1.
                    if (eventName == GAME_LEVEL_UP) {
                        val level = when (data) {
                            is Int -> data
                            is String -> runCatching { data.toInt() }.getOrDefault(-1)
                            else -> -1
                        }
                        // The server is told about the level-up only for a parsed level of 0 or
                        // more and a positive gameUserGUID.
                        if (level >= 0 && PrefSession.gameUserGUID > 0) {
                            TortafenApi.withApi("https://core.") { api ->
                                api.gameLevelUp(request = LevelUpRequest(level = level)).launchRequest {}
                            }
                        }
                        // The level-up is also stored as a user property named after the event.
                        // That goes through setAnalyticUserProperty to Amplitude and Mixpanel.
                        setAnalyticUserProperty(eventName, data)
                        // DevToDev gets the parsed level outside the server-request guard above.
                        DTDAnalytics.apply {
                            setCurrentLevel(level)
                            levelUp(level)
                        }
                    } else if (eventName == GAME_ON_ENTRANCE_WITH_NICKNAME && data is String && PrefSession.gameUserGUID > 0) {
                        PrefUser.userNikName = data
                        TortafenApi.withApi("https://core.") {
                            it.gameEntrance(request = EntranceRequest(nikname = data))
                                .launchRequest {}
                        }
                    }
                    if (tortafen.isDebugMode()) {
                        Log.d("TortaFen.Analytic", "Sending event $eventName")
                    }
                }
            } else {
                // The analytic exists but is not ready yet, so the event waits for
                // releaseStoredAnalyticData.
                tempEvents.add(Event(eventName, data, createdAtMs))
            }
        } else {
            tempEvents.add(Event(eventName, data, createdAtMs))
        }
    }
}

/**
 * The event name doubles as the bundle key for one scalar value. A Map or any other type leaves
 * the bundle empty. TortaFen.instance can throw here, and the caller's runCatching catches it.
 */
private fun sendFireBaseEvent(eventName: String, data: Any? = null) {
    val bundle = Bundle()
    when (data) {
        is String -> bundle.putString(eventName, data)
        is Int -> bundle.putInt(eventName, data)
        is Long -> bundle.putLong(eventName, data)
        is Boolean -> bundle.putBoolean(eventName, data)
        is Double -> bundle.putDouble(eventName, data)
        is Float -> bundle.putFloat(eventName, data)
    }
    // Logs only when at least one FirebaseApp is initialized for the activity. Otherwise the event
    // is silently skipped.
    if (FirebaseApp.getApps(TortaFen.instance.activity).isNotEmpty()) {
        FirebaseAnalytics.getInstance(TortaFen.instance.activity).logEvent(eventName, bundle)
    }
}

private fun sendAmplitudeEvent(eventName: String, data: Any? = null) {
    val payload = JSONObject()
    // A JSONException (for example, a NaN Double) is ignored and leaves the payload empty. The
    // event is still logged under its name.
    try {
        payload.put(eventName, data)
    } catch (e: JSONException) {
    }
    // Amplitude is used only once an amplitudeKey is stored. Without one, nothing is sent.
    if (PrefUser.amplitudeKey != null) {
        Amplitude.getInstance().logEvent(eventName, payload)
    }
}

private fun sendAmplitudeUserProperties(propName: String, data: Any? = null) {
    if (PrefUser.amplitudeKey != null) {
        // The same property is sent twice: once as an Identify operation and once through
        // setUserProperties with a JSON object.
        val identify = Identify().set(propName, data)
        Amplitude.getInstance().identify(identify, true)

        val prop = JSONObject()
        try {
            prop.put(propName, data)
        } catch (e: JSONException) {
            e.printStackTrace()
            System.err.println("Invalid JSON")
        }
        Amplitude.getInstance().setUserProperties(prop)
    }
}

/**
 * Does nothing until FacebookSdk is initialized. Non-level-up events are logged by name only, and
 * their data is not sent.
 */
private fun sendFacebookEvent(eventName: String, data: Any? = null) {
    if (FacebookSdk.isInitialized()) {
        if (fbLogger == null) {
            fbLogger =
                AppEventsLogger.newLogger(TortaFen.instance.application)
        }
        if (eventName == GAME_LEVEL_UP) {
            // A level-up maps to the standard achieved-level event only for Int data. A String
            // level such as "5" sends nothing to Facebook.
            if (data is Int) {
                val parameters = Bundle()
                parameters.putString("fb_level", data.toString())
                fbLogger?.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, parameters)
            }
        } else {
            fbLogger?.logEvent(eventName)
        }
    }
}

/**
 * For other events the payload is a one-entry map keyed by the event name, for example
 * {"auth_error"=data}.
 */
private fun sendAppsflyerEvent(eventName: String, data: Any? = null) {
    if (eventName != BILLING_PURCHASE) {
        AppsFlyerLib.getInstance().logEvent(
            TortaFen.instance.application,
            eventName,
            mapOf(eventName to data)
        )
    }
}

private fun sendMyTrackerEvent(eventName: String, data: Any? = null) {
    // The value is stringified, so null is sent as "null" and a Map as its toString form.
    MyTracker.trackEvent(
        eventName, hashMapOf("param" to data.toString())
    )
}

/**
 * A ValidationException from AppMetrica is swallowed. Other exceptions reach the caller's
 * runCatching.
 */
fun sendAppMetricaEvent(eventName: String, data: Any?) {
    try {
        AppMetrica.reportEvent(eventName, mapOf(eventName to data))
    } catch (error: ValidationException) {
    }
}

/**
 * Kept so the fan-out in sendAnalyticEvent has a uniform Huawei step.
 */
private fun sendHuaweiEvent(eventName: String, data: Any?) {
    // No-op: nothing is sent to Huawei analytics.
}

/**
 * A scalar is added under the event name. A Map is flattened into its String-keyed scalar entries,
 * and nested or other values are skipped. Any other non-null type, such as a List, yields an event
 * with empty parameters.
 */
private fun sendDevToDevEvent(eventName: String, data: Any? = null) {
    val customDataParams = DTDCustomEventParameters()
    when (data) {
        is String -> customDataParams.add(eventName, data)
        is Int -> customDataParams.add(eventName, data)
        is Long -> customDataParams.add(eventName, data)
        is Boolean -> customDataParams.add(eventName, data)
        is Double -> customDataParams.add(eventName, data)
        is Float -> customDataParams.add(eventName, data)
        is Map<*, *> -> {
            for ((key, value) in data) {
                if (key !is String)
                    continue
                when (value) {
                    is String -> customDataParams.add(key, value)
                    is Int -> customDataParams.add(key, value)
                    is Long -> customDataParams.add(key, value)
                    is Boolean -> customDataParams.add(key, value)
                    is Double -> customDataParams.add(key, value)
                    is Float -> customDataParams.add(key, value)
                    else -> {}
                }
            }
        }
    }
    // Exceptions from DevToDev stop here, so the caller's runCatching always sees success for this
    // provider.
    runCatching {
        if (data == null) {
            DTDAnalytics.customEvent(eventName)
        } else {
            DTDAnalytics.customEvent(eventName, customDataParams)
        }
    }
}

/**
 * Sends the event first, then in debug mode builds a log line with the same timestamp. The log
 * line is produced even if the event was only buffered.
 */
fun sendExternalAnalyticEvent(eventName: String, data: Any? = null) {
    val createdAtMs = System.currentTimeMillis()
    sendAnalyticEvent(eventName, data, createdAtMs)
    val tortaFen = getTortaFenOrNull() ?: return
    if (tortaFen.isDebugMode()) {
        val text = EventsHelper.formatEventLog(eventName, data, createdAtMs)
        // Before the SDK is ready for use, the text goes to Logcat. After that, it is queued
        // through EventsHelper.
        if (!tortaFen.isReadyForUse()) {
            Log.d("TortaFen.Analytic", text)
        } else {
            EventsHelper.postEnqueueMessage(tortaFen, text)
        }
    }
}

private fun sendMixpanelUserProps(propName: String, data: Any? = null) {
    // Mixpanel is used only with a non-blank stored token. The same instance is fetched on each
    // call.
    if (!PrefUser.mixpanelToken2.isNullOrBlank()) {
        MixpanelAPI.getInstance(
            TortaFen.instance.application,
            PrefUser.mixpanelToken2,
            true
        ).also {
            // propName is not used. The value goes under the fixed key "data" as a super
            // property, so each call overwrites the one before.
            val params = JSONObject()
            params.put("data", data.toString())
            it.registerSuperProperties(params)
        }
    }
}

private fun sendMixpanelEvent(eventName: String, data: Any? = null) {
    if (!PrefUser.mixpanelToken2.isNullOrBlank()) {
        MixpanelAPI.getInstance(
            TortaFen.instance.application,
            PrefUser.mixpanelToken2,
            true
        ).also {
            val params = JSONObject()
            // The payload is stringified under "data", so a null value is tracked as "null" and a
            // Map loses its structure.
            params.put("data", data.toString())
            it.track(eventName, params)
        }
    }
}
