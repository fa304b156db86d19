package tortafen.octomobsdk.events

import com.devtodev.analytics.external.analytics.DTDAnalytics
import com.my.tracker.MyTracker
import demo.MainActivity
import org.junit.Before
import org.robolectric.android.controller.ActivityController
import testsupport.SdkTest
import tortafen.octomobsdk.shared.PrefSession

/** The app's analytics events as the MyTracker stand-in received them (it records every call). */
abstract class TrackedEventsBase : SdkTest() {
    @Before
    fun forgetRecords() {
        // A new process has no debug snackbar (another test may have left one).
        EventsHelper.apply { currentSnackbar = null; currentAnchor = null; pendingMessages.clear(); dismissing = false }
        synchronized(MyTracker.records) { MyTracker.records.clear() }
        synchronized(DTDAnalytics.records) { DTDAnalytics.records.clear() }
    }

    fun records() = synchronized(MyTracker.records) { MyTracker.records.toList() }

    fun tracked(name: String) = records().filter { it.startsWith("trackEvent $name ") }

    /**
     * Launches the game and waits for the game-data login with analytics started and the engine on screen
     * (the engine's view replaces the content, and with it a debug snackbar shown there before).
     */
    fun startedGame(): ActivityController<MainActivity> = launch(MainActivity::class.java).also {
        await("game-data login, analytics ready, engine shown") {
            PrefSession.gameUserGUID > 0 && sdk.analytic?.isAnalyticReady == true &&
                describe(it.get().findViewById(android.R.id.content)).contains("Game:")
        }
    }
}
