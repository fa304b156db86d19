package demo

import android.view.View
import android.widget.TextView
import backend.Backend
import com.tortafen.sdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testsupport.SdkTest
import tortafen.octomobsdk.shared.PrefSession

class StartTest : SdkTest() {
    private fun gameShown(activity: MainActivity) =
        describe(activity.findViewById<View>(android.R.id.content)).contains("Game: https://game-api.example/game/s2/index.js")

    @Test
    fun firstLaunchGoesFromSplashThroughGuestSessionToTheEngine() {
        val activity = launchGame()
        assertTrue(MainActivity.mSplashDialog!!.isShowing)
        await("engine") { gameShown(activity) }

        val userId = activity.tortafenGameUserId
        assertTrue(userId > 0)
        assertEquals("$userId", JSBridge.gameInfo.getString("username"))
        // Only guest and init are kept from all calls, so the check pins their order: guest first,
        // then init.
        assertEquals(listOf("guest", "init"), Backend.calls.map { it.path.substringAfterLast('/') }.filter { it == "guest" || it == "init" })
        // The game's config request is signed with the signature of the game session the SDK gave.
        assertTrue(calls("/common/init").single().body.contains(activity.tortafenSignature))
    }

    @Test
    fun secondLaunchOpensTheLoginWindowAndStillReachesTheEngine() {
        val first = launchGame()
        await("engine") { gameShown(first) }
        val guestSessions = calls("/guest").size
        closeActivities()
        val second = launchGame()
        await("login window and engine") { dialog<androidx.fragment.app.DialogFragment>(second, "Auth") != null && gameShown(second) }
        // The second launch reuses the stored session, so no further guest call reaches the
        // backend.
        assertEquals(guestSessions, calls("/guest").size)
    }

    @Test
    fun failedGameConfigShowsItsErrorOnTheSplash() {
        Backend.failNext("/common/init", 500)
        launchGame()
        val tip = MainActivity.mSplashDialog!!.findViewById<TextView>(R.id.splash_tip)
        await("error tip") { tip.text.toString() == "初始化请求失败: HTTP 500" }
    }

    @Test
    fun gameConfigCutOffInItsBodyShowsItsErrorAndTheNextSessionStillStartsTheEngine() {
        Backend.cutBodyPath = "/common/init"
        val game = launch(MainActivity::class.java)
        val tip = MainActivity.mSplashDialog!!.findViewById<TextView>(R.id.splash_tip)
        await("error tip") { tip.text.toString() == "初始化请求失败" }
        Backend.cutBodyPath = null
        // Back in the app once the game session has expired: the new session starts the engine.
        PrefSession.lastGameSessionRefreshedInSecs -= 3600
        game.pause().resume()
        await("engine") { gameShown(game.get()) }
    }
}
