package tortafen.octomobsdk.network

import backend.Backend
import com.google.firebase.FirebaseApp
import demo.MainActivity
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testsupport.SdkTest
import tortafen.authsocial.AuthConfigs
import tortafen.authsocial.intenal.model.SocialProvider
import tortafen.authsocial.facebook.FacebookConfig
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.exceptions.ApiException
import tortafen.octomobsdk.isDebugMode
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.shared.PrefSession
import tortafen.octomobsdk.shared.PrefUser

/** The network, session and preference layer as the SDK's start and the host's calls use it. */
class ApiClientTest : SdkTest() {
    private val results = mutableListOf<String>()
    private val toCaller = MainActivity.ServerChangeCallback { ok, id, message -> results += "$ok|$id|$message" }

    private fun startedGame() = launchGame().also { game -> await("game data") { game.tortafenGameUserId > 0 } }

    /** The host's callbacks, each call noted with its first argument. */
    private fun recordCallbacks(game: MainActivity): MutableList<Pair<String, Any?>> {
        val seen = mutableListOf<Pair<String, Any?>>()
        sdk.tortaFenCallBack = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TortaFen.TortaFenCallBack::class.java)) { _, m, a ->
            seen += m.name to a?.firstOrNull()
            m.invoke(game, *(a ?: emptyArray()))
        } as TortaFen.TortaFenCallBack
        return seen
    }

    @Test
    fun startCallsReachTheBackendUnmarkedAndTheirAnswersReadBack() {
        sdk.setM(1)
        assertFalse(sdk.isDebugMode())
        sdk.setM(42) // debug mode: every client also gets the logging interceptor
        assertTrue(sdk.isDebugMode())
        startedGame()
        await("config and languages") { FirebaseApp.getApps(app).any { it.name == "OctoFirebase" } && PrefGame.supportedLangs.isNotEmpty() }

        val paths = Backend.calls.map { it.path }
        assertTrue(paths.toString(), paths.any { it.endsWith("/guest") } && paths.any { it.endsWith("/keys") } && paths.any { "/locale?" in it })
        assertTrue(paths.toString(), paths.none { "!secured!" in it || "%21secured%21" in it })

        // Config values are stored encoded and read back as the server sent them.
        assertNotEquals("AIzaSyA0000000000000000000000000000000", PrefUser.firebaseApiKey)
        val firebase = FirebaseApp.getInstance("OctoFirebase").options
        assertEquals("AIzaSyA0000000000000000000000000000000", firebase.apiKey)
        assertEquals("1:100000000001:android:5a0e1f0d0c0b0a09", firebase.applicationId)
        assertEquals("stand-in-project", firebase.projectId)
        assertEquals("100000000000001", (AuthConfigs.configs[SocialProvider.FACEBOOK] as FacebookConfig).appId)
        assertEquals("standin-mixpanel", PrefUser.mixpanelToken2)

        // The /locale answer lists the game's languages.
        assertEquals(setOf("en", "ru"), PrefGame.supportedLangs)
    }

    @Test
    fun apiErrorsAreRoutedByTheirCode() {
        val game = startedGame()
        val seen = recordCallbacks(game)

        // 1231 (and any other code) is the caller's: its error callback gets the code.
        Backend.failNext("select-server-by-external-id", 409, 1231)
        assertTrue(game.changeServer("s1", toCaller))
        await("the caller's error") { results.size == 1 }
        assertEquals("false||Unexpected error. Code 1231", results[0])
        assertEquals(1231, (seen.single { it.first == "onServerChangeError" }.second as ApiException).code)

        // 1229 is a session error: the user is logged out and the caller's error callback is not reached.
        Backend.failNext("select-server-by-external-id", 403, 1229)
        assertTrue(game.changeServer("s1", toCaller))
        await("log-out") { results.size == 2 }
        assertEquals("false||User logged out", results[1])
        runFor(500)
        assertEquals(1, seen.count { it.first == "onServerChangeError" })
        assertEquals(1, seen.count { it.first == "onUserLogOut" })
        await("the new guest's game data") { game.tortafenGameUserId > 0 }
    }

    @Test
    fun storedLifetimesThatHavePassedRenewTheSessionBeforeTheCall() {
        val game = startedGame()
        fun kindsSince(n: Int) = Backend.calls.drop(n).mapNotNull {
            when {
                "/token/refresh/" in it.path -> "refresh"
                it.method == "GET" && it.path.matches(Regex("/platforms/[^/]+/apps/[^/?]+")) -> "game data"
                "select-server" in it.path -> "call"
                else -> null
            }
        }

        // The game session has outlived its lifetime: the game data login runs first.
        PrefSession.lastGameSessionRefreshedInSecs -= PrefSession.gameExp
        var before = Backend.calls.size
        assertTrue(game.changeServer("s1", toCaller))
        await("server s1") { results.size == 1 }
        assertEquals("true|s1|", results[0])
        assertEquals(listOf("game data", "call"), kindsSince(before))

        // The auth token has outlived its lifetime: it is refreshed, then the game data login, then the call.
        val token = PrefSession.authToken
        PrefSession.lastAuthTokenRefreshedInSecs -= PrefSession.exp
        before = Backend.calls.size
        assertTrue(game.changeServer("s2", toCaller))
        await("server s2") { results.size == 2 }
        assertEquals("true|s2|", results[1])
        assertEquals(listOf("refresh", "game data", "call"), kindsSince(before))
        assertNotEquals(token, PrefSession.authToken)
        assertTrue(Backend.state.tokens.getValue(PrefSession.authToken!!).expires > System.currentTimeMillis() / 1000)

        // The refresh fails: the call still goes out with the session held, and its result reaches the caller.
        PrefSession.lastAuthTokenRefreshedInSecs -= PrefSession.exp
        Backend.failNext("/token/refresh/", 500)
        before = Backend.calls.size
        assertTrue(game.changeServer("s1", toCaller))
        await("server s1 again") { results.size == 3 }
        assertEquals("true|s1|", results[2])
        assertEquals(listOf("refresh", "call"), kindsSince(before))
    }
}
