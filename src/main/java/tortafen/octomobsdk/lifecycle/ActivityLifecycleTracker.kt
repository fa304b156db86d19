/*
 * Counts started activities to tell when the app enters and leaves the foreground, and turns those
 * edges into analytics events and inbox socket connects and disconnects. The first start of a
 * session records its start time, sends open events and schedules delayed session-alive milestones
 * on the main looper. The last stop sends background and session-length events and cancels those
 * milestones. The counter, start time and pending list are plain unsynchronized state, relying on
 * lifecycle callbacks arriving on the main thread, where the posted runnables also run.
 */
package tortafen.octomobsdk.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.tortafen.inbox.ws.InboxSocket
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.events.sendAnalyticEvent
import tortafen.octomobsdk.isDebugMode
import tortafen.octomobsdk.shared.PrefAnalytics

object ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {

    /**
     * Number of started but not yet stopped activities; 0 means the app is in the background.
     */
    private var activityCount = 0
    private var sessionStartMs = 0L
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Milestone runnables still posted, kept so they can be removed from the handler when the
     * session ends or restarts.
     */
    private val pendingRunnables = mutableListOf<Runnable>()

    private fun scheduleEvent(eventName: String, delayMs: Long) {
        val r = Runnable { sendIfForeground(eventName) }
        pendingRunnables.add(r)
        mainHandler.postDelayed(r, delayMs)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Log.d(
            "LifecycleCallbacks",
            "onActivityCreated at ${activity.localClassName}"
        )
    }

    override fun onActivityDestroyed(activity: Activity) {
        Log.d(
            "LifecycleCallbacks",
            "onActivityDestroyed at ${activity.localClassName}"
        )
    }

    override fun onActivityPaused(activity: Activity) {
        Log.d(
            "LifecycleCallbacks",
            "onActivityPaused at ${activity.localClassName}"
        )
    }

    override fun onActivityResumed(activity: Activity) {
        Log.d(
            "LifecycleCallbacks",
            "onActivityResumed at ${activity.localClassName}"
        )

        // On each resume, once the SDK reports ready, auth is asked to check the session; before
        // that the check is skipped.
        if (TortaFen.getInstance().isReadyForUse()) {
            TortaFen.getInstance()._auth.checkSession(false)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        if (TortaFen.getInstance().isDebugMode()) Log.d(
            "LifecycleCallbacks",
            "onActivitySaveInstanceState at ${activity.localClassName}"
        )
    }

    override fun onActivityStarted(activity: Activity) {
        Log.d(
            "LifecycleCallbacks",
            "onActivityStarted at ${activity.localClassName}"
        )

        // Only the 0 to 1 transition opens a session: moving between activities keeps the count at
        // 1 or more, so no new open events are sent.
        activityCount++
        if (activityCount == 1) {
            sessionStartMs = System.currentTimeMillis()
            sendAnalyticEvent("osdk_app_foreground")
            sendAnalyticEvent("osdk_app_open")
            // The first-open event goes out while the stored flag is false, then the flag is set
            // true so later sessions skip it.
            if (!PrefAnalytics.isFirstOpen) {
                sendAnalyticEvent("osdk_first_open")
                PrefAnalytics.isFirstOpen = true
            }
            // Drops any milestones still posted so at most one set of timers runs per session.
            pendingRunnables.forEach { mainHandler.removeCallbacks(it) }
            pendingRunnables.clear()
            // Each milestone is sent only if the app is still in the foreground when it fires;
            // leaving earlier cancels the rest, so leaving after 40 s yields only the 10 s and 30
            // s events.
            scheduleEvent("osdk_session_alive_10s", 10_000L)
            scheduleEvent("osdk_session_alive_30s", 30_000L)
            scheduleEvent("osdk_session_alive_1m",  60_000L)
            scheduleEvent("osdk_session_alive_5m",  5 * 60_000L)
            scheduleEvent("osdk_session_alive_30m", 30 * 60_000L)
        }

        if (TortaFen.getInstance().isReadyForUse()) {
            val socket = TortaFen.getInstance()._inbox.socket
            // Reconnects only when there is no socket or it is closed, so repeated starts don't
            // open a second connection.
            if (socket == null || socket.currentState == InboxSocket.State.CLOSED) {
                TortaFen.getInstance()._inbox.connectInbox()
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        Log.d(
            "LifecycleCallbacks",
            "onActivityStopped at ${activity.localClassName}"
        )

        // Clamped so a stop without a counted start cannot push the count below zero.
        activityCount = (activityCount - 1).coerceAtLeast(0)
        if (activityCount == 0) {
            sendAnalyticEvent("osdk_app_background")
            // Integer division truncates, so a session from 10_000 ms to 75_500 ms reports 65
            // seconds; the clamp stops a clock moved backwards from giving a negative value.
            val durationSec = ((System.currentTimeMillis() - sessionStartMs) / 1000).coerceAtLeast(0)
            sendAnalyticEvent("osdk_session_end", mapOf("duration_seconds" to durationSec))
            pendingRunnables.forEach { mainHandler.removeCallbacks(it) }
            pendingRunnables.clear()
        }


        // Only when the last activity stops: moving between activities starts the next one before
        // the old one stops. The next start reconnects it.
        if (activityCount == 0 && TortaFen.getInstance().isReadyForUse()) {
            TortaFen.getInstance()._inbox.disconnectInbox()
        }
    }

    /**
     * Guard for milestones that fire while no activity is started.
     */
    private fun sendIfForeground(eventName: String) {
        if (activityCount > 0) sendAnalyticEvent(eventName)
    }
}
