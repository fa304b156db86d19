/*
 * Checks the lifecycle events the SDK tracks as the game comes to the foreground, goes to the
 * background and returns, counting each event by name through TrackedEventsBase.tracked.
 */
package tortafen.octomobsdk.lifecycle

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import tortafen.octomobsdk.events.TrackedEventsBase

class ActivityLifecycleTrackerTest : TrackedEventsBase() {
    /**
     * The list order is foreground, open, first open, background, session end; every assertion
     * below reads its counts in this order.
     */
    private fun counts() = listOf("osdk_app_foreground", "osdk_app_open", "osdk_first_open", "osdk_app_background", "osdk_session_end")
        .map { tracked(it).size }

    @Test
    fun foregroundAndBackgroundSendTheirEvents() {
        val started = System.currentTimeMillis()
        val game = startedGame()
        assertEquals(listOf(1, 1, 1, 0, 0), counts())

        runFor(1_000) // a session of a second at least: in a warm JVM the game starts in less
        game.pause().stop()
        val stopped = System.currentTimeMillis()
        assertEquals(listOf(1, 1, 1, 1, 1), counts())
        val seconds = Regex("duration_seconds=(\\d+)").find(tracked("osdk_session_end")[0])!!.groupValues[1].toLong()
        // The duration must be at least 1 and no more than the whole seconds between start and
        // stop; for a 1.4 s run the range is 1..1.
        assertTrue("session of $seconds s", seconds in 1..(stopped - started) / 1000)

        game.restart().resume()
        runFor(500)
        assertEquals(listOf(2, 2, 1, 1, 1), counts())
    }
}
