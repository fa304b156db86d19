/*
 * Tests the SDK's analytics events. The first test publishes a game entrance and a level-up and
 * checks that both reach the backend, every provider in order, the recorders kept by the base
 * class, and the debug snackbar queue. The second test checks that an event created before
 * analytics started is replayed after the tracker is initialized and keeps its creation time. The
 * third test checks that API-error events need PrefAnalytics.debugEventsEnabled, that DNS
 * diagnostics run at most once in a window, and that the 30-second session event goes only to
 * AppsFlyer. sentTo reads the SDK's debug log, so it needs setM(42).
 */
package tortafen.octomobsdk.events

import android.view.View
import backend.Backend
import com.devtodev.analytics.external.analytics.DTDAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import tortafen.octomobsdk.network.DnsDiag
import tortafen.octomobsdk.shared.PrefAnalytics
import tortafen.octomobsdk.shared.PrefSession

class AnalyticEventsTest : TrackedEventsBase() {
    /**
     * The event name goes into the regex unescaped, and each matching log line yields one provider
     * word. The list keeps log order, so a provider sent twice appears twice.
     */
    private fun sentTo(event: String) = ShadowLog.getLogsForTag("TortaFen.Analytic")
        .mapNotNull { Regex("Event '$event' sent to (\\w+) ").find(it.msg)?.groupValues?.get(1) }

    /**
     * The search covers the activity's decor view and every shown dialog's decor view, and returns
     * the first view showing the text, or null if none does.
     */
    private fun shownText(text: String, root: View = sdk.activity.window.decorView) =
        (listOf(root) + shownDialogs().map { it.window!!.decorView }).firstNotNullOfOrNull { viewWithText(it, text) }

    @Test
    fun gameEntranceAndLevelUpReachBackendAndEveryProvider() {
        sdk.setM(42) // debug mode: the SDK logs each provider's send and shows the debug snackbar
        val game = startedGame().get()
        assertTrue(game.publishGameEntrance("Hero"))
        assertTrue(game.publishGameLevelUp(5))
        val user = { Backend.state.gameUsers.single { it.guid == PrefSession.gameUserGUID } }
        await("nickname and level at the backend") { user().nickname == "Hero" && user().level == 5 }
        assertEquals(listOf("{\"nickname\":\"Hero\"}"), calls("/nickname").map { it.body })
        // The level request carries the current game session key in its query, so the expected
        // path is built from PrefSession.
        assertEquals(listOf("{\"level\":5}"), calls("/level?session_key=" + PrefSession.gameSessionKey).map { it.body })

        val providers = listOf("firebase", "amplitude", "facebook", "appsflyer", "devtodev", "mytracker", "mixpanel", "appmetrica", "huawei")
        // The comparison is between lists, so both the set of providers and the order of sending
        // must match.
        assertEquals(providers, sentTo("game.entrance"))
        assertEquals(providers, sentTo("game.levelUp"))
        assertEquals(listOf("trackEvent game.entrance {param=Hero}"), tracked("game.entrance"))
        assertEquals(listOf("trackEvent game.levelUp {param=5}"), tracked("game.levelUp"))
        // The records are copied under their own lock, and the assertions work on that snapshot.
        val dtd = synchronized(DTDAnalytics.records) { DTDAnalytics.records.toList() }
        assertTrue(dtd.toString(), dtd.containsAll(listOf("customEvent game.entrance {game.entrance=Hero}", "customEvent game.levelUp {game.levelUp=5}", "setCurrentLevel 5", "levelUp 5")))

        // Debug snackbar: one message at a time, the next after Close.
        await("snackbar of the entrance") { shownText("Event sent: game.entrance, data: Hero") != null }
        // While the entrance message is on screen, the level-up message waits in the queue and is
        // not shown.
        assertEquals(null, shownText("Event sent: game.levelUp"))
        shownText("Close")!!.performClick()
        await("snackbar of the level-up") { shownText("Event sent: game.levelUp, data: 5") != null }
    }

    @Test
    fun eventSentBeforeAnalyticsStartIsDeliveredAfter() {
        val before = System.currentTimeMillis() // the SDK sent osdk_sdk_init_start when the app was created
        startedGame()
        val rec = records()
        val init = rec.indexOf("initTracker standin-mytracker")
        val event = rec.indexOfFirst { it.startsWith("trackEvent osdk_sdk_init_start ") }
        // The init record must exist, and the event must come after it: the event was held back
        // and replayed once the tracker was initialized.
        assertTrue(rec.toString(), init >= 0 && event > init)
        assertEquals(1, tracked("osdk_sdk_init_start").size)
        // The timestamp read from the event's parameters is earlier than the moment the test
        // began, so the replay kept the event's creation time.
        val createdAt = Regex("event_ts_ms=(\\d+)").find(rec[event])!!.groupValues[1].toLong()
        assertTrue("replayed with its creation time", createdAt < before)
    }

    @Test
    fun debugOnlyEventsNeedTheFlagAndSessionAliveGoesToAppsFlyerAlone() {
        val game = startedGame().get()
        Backend.failNext("/nickname", 500)
        game.publishGameEntrance("A")
        await("failed nickname request handled") { ShadowLog.getLogsForTag("ApiError").isNotEmpty() }
        runFor(500)
        // With the debug flag off, the failed nickname request produces no API-error event at all.
        assertEquals(emptyList<String>(), tracked("osdk_sdk_api_error"))

        PrefAnalytics.debugEventsEnabled = true
        Backend.failNext("/nickname", 500)
        game.publishGameEntrance("B")
        await("api error event") { tracked("osdk_sdk_api_error").isNotEmpty() }
        assertEquals(1, tracked("osdk_sdk_api_error").size)
        // The one API-error event carries the HTTP status of the failed request.
        assertTrue(tracked("osdk_sdk_api_error")[0], "http_code=500" in tracked("osdk_sdk_api_error")[0])

        // DNS diagnostics of a host (at most once in 10 minutes): system DNS, DoH, the direct host, the network.
        DnsDiag::class.java.getDeclaredField("lastRunMs").apply { isAccessible = true }.setLong(null, 0L)
        DnsDiag.runOnce("core.sdk.example")
        DnsDiag.runOnce("core.sdk.example")
        await("dns diagnostics event") { tracked("osdk_dns_diag").isNotEmpty() }
        val diag = tracked("osdk_dns_diag").single()
        listOf("host=core.sdk.example", "dns_sys=127.0.0.1", "dns_doh=doh_unreachable", "direct_host=api-direct.example", "direct_dns_sys=127.0.0.1", "vpn=")
            .forEach { assertTrue(diag, it in diag) }

        sdk.setM(42)
        fastForward(30_000)
        // After 30 s in debug mode, the session-alive event is logged as sent to AppsFlyer only,
        // and MyTracker records nothing for it.
        assertEquals(listOf("appsflyer"), sentTo("osdk_session_alive_30s"))
        assertEquals(emptyList<String>(), tracked("osdk_session_alive_30s"))
    }
}
