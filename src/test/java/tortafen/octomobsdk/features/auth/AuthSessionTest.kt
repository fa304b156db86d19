/*
 * Tests how the SDK keeps a session alive. The tests push PrefSession's refresh timestamps back by
 * an hour and make the backend expire tokens or fail chosen paths. They then check that a 401
 * triggers one token refresh and a new game-data login, that a refused refresh is not retried,
 * that resuming renews an expired game session, and that a failed renewal shows "Login failed".
 * Error 1229 logs the player out into a new guest session. gameDataCalls counts game-data logins
 * and tokenValid checks the current token against the backend's own records.
 */
package tortafen.octomobsdk.features.auth

import backend.Backend
import demo.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import testsupport.SdkTest
import tortafen.octomobsdk.shared.LoginState
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.shared.PrefSession

/** Session upkeep: token refresh on 401, game session renewal on resume, session error 1229. */
class AuthSessionTest : SdkTest() {
    private fun startedGame(): ActivityController<MainActivity> = launch(MainActivity::class.java).also { controller ->
        await("guest session") { controller.get().tortafenGameUserId > 0 }
    }

    /**
     * The pattern allows no further path segment and no query after the app id, so it counts only
     * the game-data login itself.
     */
    private fun gameDataCalls() = Backend.calls.count { it.method == "GET" && it.host.startsWith("core.") && it.path.matches(Regex("/platforms/[^/]+/apps/[^/?]+")) }

    /**
     * Expiry is held in seconds and compared with the current time divided by 1000; a token the
     * backend does not know gives null and so false.
     */
    private fun tokenValid() = Backend.state.tokens[PrefSession.authToken]?.let { it.expires > System.currentTimeMillis() / 1000 } == true

    @Test
    fun rejectedTokenIsRefreshedAndTheGameDataLoginRunsAgain() {
        val game = startedGame().get()
        // A failed game login on the way (the game session had expired) still lets the call through.
        PrefSession.lastGameSessionRefreshedInSecs -= 3600
        Backend.failNext("/apps/" + PrefGame.gameBundle, 500)
        var changed = false
        assertTrue(game.changeServer("s1") { ok, _, _ -> changed = ok })
        await("server change") { changed }

        val oldToken = PrefSession.authToken
        val oldSig = PrefSession.gameSig
        // After the backend expires its tokens, the next call gets a 401. That leads to exactly
        // one refresh and a new game signature.
        Backend.expireTokens()
        assertTrue(game.changeServer("s2"))
        await("refreshed session") { calls("/token/refresh").size == 1 && PrefSession.gameSig != oldSig }
        assertNotEquals(oldToken, PrefSession.authToken)
        assertTrue(tokenValid())
        // The refresh keeps the login state as a guest.
        assertEquals(LoginState.GUEST, PrefSession.loginState)

        // Revoked again while the game session has expired too: the game login's 401 must not hold up later calls.
        Backend.expireTokens()
        PrefSession.lastGameSessionRefreshedInSecs -= 3600
        assertTrue(game.publishGameLevelUp(3))
        // The refresh count reaching 2 shows that one refresh served the second expiry. Level 4
        // arriving next shows that the failed game login did not block calls made later.
        await("token refreshed again") { calls("/token/refresh").size == 2 && tokenValid() }
        assertTrue(game.publishGameLevelUp(4))
        await("level 4 at the backend") { Backend.state.gameUsers.any { it.level == 4 } }
    }

    @Test
    fun aRefusedRefreshIsNotRefreshedAgain() {
        val game = startedGame().get()
        // Two 401 answers are queued for the refresh path, yet only one refresh request appears
        // even after 2 s.
        repeat(2) { Backend.failNext("/token/refresh/", 401) }
        Backend.expireTokens()
        assertTrue(game.changeServer("s1"))
        await("refresh refused") { calls("/token/refresh").isNotEmpty() }
        runFor(2_000)
        assertEquals(1, calls("/token/refresh").size)
    }

    @Test
    fun expiredGameSessionIsRenewedOnResumeAlsoWithAnExpiredToken() {
        val controller = startedGame()
        val game = controller.get()
        val sig = game.tortafenSignature
        val before = gameDataCalls()
        controller.pause().resume()
        runFor(500)
        // A resume while the game session is still fresh starts no new game-data login.
        assertEquals(before, gameDataCalls())

        // Once the game session has expired, resuming logs into the game again.
        PrefSession.lastGameSessionRefreshedInSecs -= 3600
        controller.pause().resume()
        await("new game session") { game.tortafenSignature != sig }
        assertEquals(PrefSession.gameSig, game.tortafenSignature)

        // An hour later the token has expired too: the game login's 401 refreshes it, then the game session is renewed.
        val renewedSig = PrefSession.gameSig
        Backend.expireTokens()
        // Both the token and the game session now look an hour old, so the resume's game login
        // meets a 401, refreshes the token, and then renews the game session.
        PrefSession.lastAuthTokenRefreshedInSecs -= 3600
        PrefSession.lastGameSessionRefreshedInSecs -= 3600
        controller.pause().resume()
        await("refreshed game session") { calls("/token/refresh").isNotEmpty() && PrefSession.gameSig != renewedSig && tokenValid() }
    }

    @Test
    fun failedGameSessionRenewalOnResumeShowsLoginFailed() {
        val controller = startedGame()
        PrefSession.lastGameSessionRefreshedInSecs -= 3600
        Backend.failNext("/apps/" + PrefGame.gameBundle, 500)
        controller.pause().resume()
        // The failed renewal surfaces as an AlertDialog, and its title is checked once the dialog
        // is showing.
        await("Login failed") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("Login failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun sessionError1229LogsOutIntoANewGuestSession() {
        val game = startedGame().get()
        val firstGuest = Backend.state.tokens.getValue(PrefSession.authToken!!).account
        // The level request fails with HTTP 403 and SDK error code 1229.
        Backend.failNext("/level", 403, 1229)
        assertTrue(game.publishGameLevelUp(2))
        await("log-out toast") { ShadowToast.getTextOfLatestToast() == "User logged out" }
        // The count of 2 guest calls covers the first guest session and the new one made after the
        // logout.
        await("new guest session") { game.tortafenGameUserId > 0 && calls("/guest").size == 2 }
        val guest = Backend.state.tokens.getValue(PrefSession.authToken!!).account
        assertNotEquals(firstGuest, guest)
        // The host's game user id now equals the single player of the game user that belongs to
        // the new guest account.
        assertEquals(Backend.state.gameUsers.single { it.account == guest }.players.values.single(), game.tortafenGameUserId)
        assertEquals(LoginState.GUEST, PrefSession.loginState)
    }
}
