/*
 * Prints, rather than asserts, what two launches look like. Each launch polls the screen every
 * looper slice and prints the splash, fragment windows, other dialogs, the latest toast and the
 * content view, until the content shows a Game: entry or 40 s pass. It then prints the engine logs
 * and the bridge's game info, hides the splash as the game would, and watches for 6 s more. main
 * runs the test through JUnitCore and exits with 0 on success and 1 otherwise, so a script can
 * check the result.
 */
package demo

import android.view.View
import org.junit.Test
import org.junit.runner.JUnitCore
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import testsupport.SdkTest
import kotlin.system.exitProcess

/**
 * The start command (see README): launches the LAUNCHER activity twice against the backend
 * stand-in and prints what the user sees at each step, and what the engine stand-in was given.
 */
class StartRunner : SdkTest() {
    /**
     * Lines printed so far; report runs about every 20 ms, so only lines not seen before are
     * printed.
     */
    private val seen = mutableSetOf<String>()

    private fun show(line: String) {
        if (seen.add(line)) println(line)
    }

    private fun report(activity: MainActivity) {
        MainActivity.mSplashDialog?.takeIf { it.isShowing }?.let { show("splash: " + describe(it.window!!.decorView)) }
        activity.supportFragmentManager.fragments.forEach { f ->
            f.view?.let { show("window ${f.tag}: " + describe(it)) }
        }
        shownDialogs().filter { it !== MainActivity.mSplashDialog }.forEach { show("dialog: " + describe(it.window!!.decorView)) }
        if (ShadowToast.shownToastCount() > 0) show("toast: " + ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(android.R.id.content)?.let { show("screen: " + describe(it)) }
    }

    private fun engineStarted(activity: MainActivity) =
        describe(activity.findViewById(android.R.id.content)).contains("Game:")

    private fun launchAndWait(name: String) {
        println("== $name")
        val activity = launchGame()
        val started = runFor(40_000) { report(activity); engineStarted(activity) }
        report(activity)
        println("engine started: $started; game info: ${JSBridge.gameInfo}")
        ShadowLog.getLogsForTag("LayaEngine").forEach { show("engine log: " + it.msg) }
        JSBridge.hideSplash() // the game's part once it has loaded
        runFor(6_000) { report(activity); false }
        // The failure is thrown after the whole report, so the log still shows what the screen
        // held.
        if (!started) throw AssertionError("engine not started on $name")
    }

    @Test
    fun start() {
        launchAndWait("first launch")
        closeActivities()
        launchAndWait("second launch")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartRunner::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
