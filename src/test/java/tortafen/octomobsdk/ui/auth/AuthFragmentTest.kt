/*
 * Drives the SDK's login window in the demo game against the recorded Backend: registration with
 * field checks, log-out, email and social sign-ins, merging into an account that already has
 * progress, failures that never reach the backend, and the layout of the social buttons. Each test
 * starts a game, waits for its guest session, opens the window through the host's
 * authenticateUser, and reads the window through its FragmentAuthBinding. Results from sign-in
 * activities are fed back with receiveResult on the game activity, and outcomes are checked
 * against PrefSession, PrefUser and Backend.state, whose tokens, accounts and game users tie a
 * session to a player.
 */
package tortafen.octomobsdk.ui.auth

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.View
import android.widget.EditText
import backend.Backend
import backend.BackendState
import com.facebook.AccessToken
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tortafen.sdk.R
import com.tortafen.sdk.databinding.FragmentAuthBinding
import demo.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import testsupport.SdkTest
import tortafen.authsocial.AuthConfigs
import tortafen.authsocial.AuthListener
import tortafen.authsocial.intenal.exception.AuthException
import tortafen.authsocial.intenal.model.SocialProvider
import tortafen.authsocial.intenal.oauth.AccessTokenProvider
import tortafen.authsocial.intenal.webview.WebAuthActivity
import tortafen.authsocial.twitch.TwitchAuthProvider
import tortafen.authsocial.twitch.TwitchConfig
import tortafen.octomobsdk.shared.LoginState
import tortafen.octomobsdk.shared.PrefAnalytics
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.shared.PrefSession
import tortafen.octomobsdk.shared.PrefUser
import tortafen.octomobsdk.ui.InformDialog
import tortafen.octomobsdk.ui.langselector.LanguageSelectorAdapter

/** The SDK's login window as the host opens it and a player uses it. */
class AuthFragmentTest : SdkTest() {
    /**
     * The VK test sets the vkid.code property, and the VK sign-in fails without it, so it is
     * cleared after every test to keep the code from carrying over.
     */
    @After
    fun forgetVkCode() {
        System.clearProperty("vkid.code")
    }

    /**
     * A game user id above zero marks the guest session, so every test begins as a logged-in
     * guest.
     */
    private fun startedGame(): MainActivity = launchGame().also { game ->
        await("guest session") { game.tortafenGameUserId > 0 }
    }

    private fun window(game: MainActivity): FragmentAuthBinding {
        // The await covers both a fragment not yet added and one whose binding is not yet set, so
        // the returned binding is never null.
        await("login window") { dialog<AuthFragment>(game, "Auth")?.binding != null }
        return dialog<AuthFragment>(game, "Auth")!!.binding!!
    }

    private fun openWindow(game: MainActivity): FragmentAuthBinding {
        // If authenticateUser returns false the test fails, so the window has to come from the
        // host's call.
        assertTrue(game.authenticateUser())
        return window(game)
    }

    private fun inform(game: MainActivity, text: String): InformDialog {
        // Several prompts use the Inform tag, so the wait matches on text; this returns the
        // expected prompt rather than an earlier one still showing.
        await("dialog '$text'") { dialog<InformDialog>(game, "Inform")?.view?.let { describe(it) }?.contains(text) == true }
        return dialog(game, "Inform")!!
    }

    private fun InformDialog.press(id: Int) {
        requireView().findViewById<View>(id).performClick()
    }

    /**
     * Validity is read from the text color: a field counts as valid only when its color is
     * R.color.etValidText.
     */
    private fun valid(field: EditText) = field.currentTextColor == app.getColor(R.color.etValidText)

    private fun windowClosed(game: MainActivity) = dialog<AuthFragment>(game, "Auth") == null

    /** The game user id the backend gave [account] (its player on the current server). */
    private fun playerOf(account: BackendState.Account) =
        Backend.state.gameUsers.single { it.account == account }.let { it.players[it.serverId] }

    /**
     * This is the Backend account behind the current auth token; getValue throws if the Backend
     * does not know the token.
     */
    private fun tokenAccount() = Backend.state.tokens.getValue(PrefSession.authToken!!).account

    /** The host's "Login failed" dialog for a sign-in that never reached the backend; closed for the next try. */
    private fun loginFailedWithoutExternalAuth() {
        await("Login failed") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("Login failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // The empty list of external_auth calls shows that the failure came before any request.
        assertTrue(calls("external_auth").isEmpty())
        // Dismissed so that the next wait on getLatestAlertDialog does not see this dialog still
        // showing.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
    }

    /**
     * Returns the force flag of each request body in call order, for example [false, true] for a
     * first try followed by a forced retry.
     */
    private fun forced(path: String) = calls(path).map { JsonParser.parseString(it.body).asJsonObject.get("force").asBoolean }

    @Test
    fun registrationChecksTheFieldsThenLogOutAsksBeforeEndingTheSession() {
        val game = startedGame()
        val guestSig = game.tortafenSignature
        val w = openWindow(game)
        w.btnRegisterMode.performClick()
        // Register mode reveals the password confirmation field.
        assertEquals(View.VISIBLE, w.etConfirmPassword.visibility)

        w.etEmail.setText("player@mail")
        w.etPassword.setText("12345")
        w.etConfirmPassword.setText("123456")
        // All three values must show as invalid, and the confirmation also differs from the
        // password.
        assertFalse(valid(w.etEmail) || valid(w.etPassword) || valid(w.etConfirmPassword))
        w.btnCreateAccount.performClick()
        inform(game, "Invalid email address.").press(R.id.btConfirm)
        // The attempt stops at the email error, so the progress bar stays hidden and the guest
        // session remains.
        assertEquals(View.GONE, w.progressBar.visibility)
        assertEquals(LoginState.GUEST, PrefSession.loginState)

        w.etEmail.setText("player@mail.example")
        w.etPassword.setText("secret1")
        w.etConfirmPassword.setText("secret1")
        assertTrue(valid(w.etEmail) && valid(w.etPassword) && valid(w.etConfirmPassword))
        w.btnCreateAccount.performClick()
        // A new signature and a closed window together mark the switch from the guest to the email
        // session.
        await("email session") { game.tortafenSignature != guestSig && windowClosed(game) }
        val account = tokenAccount()
        assertEquals("player@mail.example", account.email)
        assertEquals(LoginState.EMAIL, PrefSession.loginState)
        assertEquals(playerOf(account), game.tortafenGameUserId)

        // Log out: the window shows the account; declining keeps the session, confirming ends it.
        val out = openWindow(game)
        assertTrue(describe(out.root).contains("Logged in by: Email"))
        out.btnLogout.performClick()
        // btCancel declines the log-out, and the session and player are checked unchanged after
        // the wait.
        inform(game, "Are you sure want to logout?").press(R.id.btCancel)
        runFor(500)
        assertEquals(LoginState.EMAIL, PrefSession.loginState)
        assertEquals(playerOf(account), game.tortafenGameUserId)

        sdk.getAuth()!!.auth() // the host's authenticateUser waits for an auth callback after a window it opened
        window(game).btnLogout.performClick()
        inform(game, "Are you sure want to logout?").press(R.id.btConfirm)
        await("log-out toast") { ShadowToast.getTextOfLatestToast() == "User logged out" }
        // Confirming clears both tokens and the login state, and the game user id drops to 0.
        assertNull(PrefSession.authToken)
        assertNull(PrefSession.refreshToken)
        assertEquals(LoginState.NONE, PrefSession.loginState)
        assertEquals(0L, game.tortafenGameUserId)
        // A real account gets the login window again, not a new guest.
        window(game)
        // Still one /guest call, the one made at start, so the log-out created no new guest.
        assertEquals(1, calls("/guest").size)
    }

    @Test
    fun windowLinksOpenTheirPagesCopyTheAccountAndSwitchTheLanguage() {
        val game = startedGame()
        val w = openWindow(game)
        w.tvForgotPassword.performClick()
        // Each link starts an activity whose data is the URL stored in PrefGame.
        assertEquals(PrefGame.passwordRestoreURL, shadowOf(game).nextStartedActivity.dataString)
        w.tvTerms.performClick()
        assertEquals(PrefGame.agreementURL, shadowOf(game).nextStartedActivity.dataString)

        w.tvAccount.performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        // Tapping the account text copies the game user GUID to the clipboard.
        assertEquals(PrefSession.gameUserGUID.toString(), clip.toString())
        // The long press must return true (consumed); it shows the Debug mode toast and turns on
        // debug analytics properties.
        assertTrue(w.tvVersion.performLongClick())
        assertEquals("Debug mode", ShadowToast.getTextOfLatestToast())
        assertTrue(PrefAnalytics.forceUseDebugProperties)

        val ru = (w.languageSpinner.adapter as LanguageSelectorAdapter).languages.indexOfFirst { it.countryCode == "ru" }
        // The selection goes by position ru; the id argument of 0 is not what picks the language.
        w.languageSpinner.onItemSelectedListener!!.onItemSelected(w.languageSpinner, null, ru, 0)
        // The toolbar title changes at once to the translated phrase.
        assertEquals("Вход в аккаунт", w.toolbar.title.text.toString())
        assertEquals("Language changed: ru", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emailLoginIntoAnAccountWithProgressWarnsThenRetriesWithForce() {
        val game = startedGame()
        val account = BackendState.Account(1, false).apply { email = "old@mail.example"; password = "secret1" }
        // The account is added before the login, so the email login meets an existing account and
        // gets the progress warning.
        Backend.state.accounts += account
        val w = openWindow(game)
        w.etEmail.setText("old@mail.example")
        w.etPassword.setText("secret1")
        w.btnLogin.performClick()

        // Confirming the warning sends the login again with force set, as forced("/login") checks
        // below.
        inform(game, "account with progress").press(R.id.btConfirm)
        // The await needs a game user for this account, made by the forced login, and the game
        // switched to its player.
        await("email session") { Backend.state.gameUsers.any { it.account == account } && game.tortafenGameUserId == playerOf(account) }
        assertEquals(listOf(false, true), forced("/login"))
        assertSame(account, tokenAccount())
        assertEquals(LoginState.EMAIL, PrefSession.loginState)
        assertTrue(PrefUser.userHaveRealAccount)
        assertTrue(windowClosed(game))
    }

    @Test
    fun failedConfigShowsLoginFailedAndRetryOpensTheWindowWhereTheGuestLinkSignsIn() {
        // The game start calls /keys, so failing it ends the start at the host's Login failed
        // dialog.
        Backend.failNext("/keys", 500)
        val game = launchGame()
        await("Login failed") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val failed = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Login failed", shadowOf(failed).title)

        // The positive button opens the login window, where the guest link is visible.
        failed.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        val w = window(game)
        assertEquals(View.VISIBLE, w.tvGuest.visibility)
        w.tvGuest.performClick()
        await("guest session") { game.tortafenGameUserId > 0 }
        assertEquals(LoginState.GUEST, PrefSession.loginState)
        // The guest link starts a fresh guest session, which stores the platform as Guest.
        assertEquals("Guest", PrefUser.platform)
        assertEquals(playerOf(tokenAccount()), game.tortafenGameUserId)
    }

    @Test
    fun huaweiSignInRefusedByTheBackendFailsThenGivesTheGuestItsAccount() {
        val game = startedGame()
        val guest = tokenAccount()
        val guestSig = game.tortafenSignature
        fun signIn() {
            openWindow(game).btnHuawei.performClick()
            val signIn = shadowOf(game).nextStartedActivityForResult
            // Answers the activity the Huawei button started; openId and idToken become
            // external_id and access_token in the request below.
            shadowOf(game).receiveResult(signIn.intent, Activity.RESULT_OK, Intent().putExtra("openId", "hw-7").putExtra("idToken", "hw-id-token"))
        }
        // Only the first external auth fails, and the login state stays GUEST.
        Backend.failNext("/external_auth/huawei/", 500)
        signIn()
        await("Login failed") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("Login failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        assertEquals(LoginState.GUEST, PrefSession.loginState)

        signIn()
        await("Huawei session") { PrefSession.loginState == LoginState.HUAWEI && windowClosed(game) }
        val request = JsonParser.parseString(calls("/external_auth/huawei/").last().body).asJsonObject
        assertEquals("hw-7", request.get("external_id").asString)
        assertEquals("hw-id-token", request.get("access_token").asString)
        // The session keeps the guest's own account, which gains the huawei social link instead of
        // a new account being made.
        assertSame(guest, tokenAccount())
        assertTrue("huawei:hw-7" in guest.socials && PrefUser.userHaveRealAccount)
        // The game login follows the external auth, so the new signature is awaited separately.
        await("game login") { game.tortafenSignature != guestSig }
        assertEquals(playerOf(guest), game.tortafenGameUserId)
    }

    @Test
    fun vkSignInCancelReportsTheFailureAndAKnownAccountIsMergedAfterTheWarning() {
        val game = startedGame()
        val w = openWindow(game)
        w.btnVk.performClick()
        // With no vkid.code set, the VK sign-in fails before any external_auth call.
        loginFailedWithoutExternalAuth()
        assertEquals(View.GONE, w.progressBar.visibility)
        // An Inform dialog may also be up; it is dismissed if present so that the warning awaited
        // below is a fresh one.
        dialog<InformDialog>(game, "Inform")?.dismissSafely()

        System.setProperty("vkid.code", "vk-code-1")
        val account = BackendState.Account(1, false).apply { socials += "vk.id2.0:vk-code-1" }
        // The account already holds the social entry for the code set above, so the Backend finds
        // it and answers with the progress warning.
        Backend.state.accounts += account
        w.btnVk.performClick()
        inform(game, "account with progress").press(R.id.btConfirm)
        await("VK session") { Backend.state.gameUsers.any { it.account == account } && game.tortafenGameUserId == playerOf(account) }
        // Both tries go to the vk.id2.0 path, and only the second one carries force.
        assertTrue(calls("external_auth").all { "/external_auth/vk.id2.0/" in it.path })
        assertEquals(listOf(false, true), forced("external_auth"))
        assertSame(account, tokenAccount())
        assertEquals(LoginState.VKONTAKTE, PrefSession.loginState)
        assertTrue(PrefUser.userHaveRealAccount)
        assertTrue(windowClosed(game))
    }

    /** What Google's sign-in screen hands back: the account the run gives, or a status such as a cancel (12501). */
    private fun googleResult(game: MainActivity, account: GoogleSignInAccount?, status: Status = Status.RESULT_SUCCESS) {
        val signIn = shadowOf(game).nextStartedActivityForResult
        // Fails if the button started anything other than the Google sign-in hub activity.
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.intent.component!!.className)
        shadowOf(game).receiveResult(signIn.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", status))
    }

    private fun googleAccount(id: String): GoogleSignInAccount {
        // The claims are URL-safe base64 without padding or wrapping, the segment encoding JWTs
        // use; the other two parts are fixed.
        val claims = """{"sub":"$id","email":"$id@gmail.example","name":"Player $id"}""".toByteArray()
        val idToken = "e30." + Base64.encodeToString(claims, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) + ".sig"
        return GoogleSignInAccount.zab(id, idToken, "$id@gmail.example", "Player $id", "Player", id, null, Long.MAX_VALUE / 1000, id, emptySet<Scope>())
    }

    private fun signedInBy(game: MainActivity, guestSig: String?, platform: String, state: LoginState, id: String): JsonObject {
        await("$platform session") { PrefSession.loginState == state && windowClosed(game) && game.tortafenSignature != guestSig }
        // single() requires exactly one external auth request for the platform, so a retry or a
        // duplicate sends fail the test.
        val request = JsonParser.parseString(calls("/external_auth/$platform/").single().body).asJsonObject
        assertEquals(id, request.get("external_id").asString)
        assertEquals(playerOf(tokenAccount()), game.tortafenGameUserId)
        return request
    }

    @Test
    fun googleSignInOnTheFirstTapReachesTheBackend() {
        val game = startedGame()
        val guestSig = game.tortafenSignature
        // The first tap alone must lead to the backend call, with no second press.
        openWindow(game).btnGoogle.performClick()
        val account = googleAccount("g-41")
        googleResult(game, account)
        val request = signedInBy(game, guestSig, "google", LoginState.GOOGLE, "g-41")
        assertEquals(account.idToken, request.get("access_token").asString)
        assertEquals("g-41@gmail.example", PrefUser.email)
    }

    @Test
    fun googleSignInWithoutFirebaseAuthFails() {
        val game = startedGame()
        // With firebaseAuth null the Google path does not finish, and no external auth is sent.
        sdk._auth.firebaseAuth = null
        openWindow(game).btnGoogle.performClick()
        googleResult(game, googleAccount("g-42"))
        loginFailedWithoutExternalAuth()
    }

    @Test
    fun twitchAnswerCountsOnlyWithTheStateItsRequestSent() {
        val game = startedGame()
        // The authorize URL template carries {state}; the answer below reads the state back from
        // the URL the started WebAuthActivity got.
        AuthConfigs.configs[SocialProvider.TWITCH] = TwitchConfig().apply {
            clientId = "tw-1"
            redirectEndpoint = "https://sdk.example/twitch"
            authEndpoint = "https://sdk.example/authorize?client_id={client_id}&redirect_uri={redirect_uri}&state={state}"
        }
        val errors = mutableListOf<String?>()
        val twitch = TwitchAuthProvider(game).apply { listener = AuthListener({ _: Any? -> }, { e: AuthException -> errors += e.message }) }
        fun answer(token: String, state: String?) {
            twitch.startSignIn()
            val sent = Uri.parse(shadowOf(game).nextStartedActivityForResult.intent.getStringExtra(WebAuthActivity.EXTRA_URL)).getQueryParameter("state")
            // A null state replies with the state the request sent; any other value stands in for
            // a foreign answer.
            val json = JsonObject().apply { addProperty("access_token", token); addProperty("state", state ?: sent) }
            twitch.onActivityResult(WebAuthActivity.REQUEST_CODE, Activity.RESULT_OK, Intent().putExtra(WebAuthActivity.RESULT_EXTRA, json.toString()))
        }
        answer("tw-forged", "forged")
        // A state other than the one sent is rejected with this error, and its token is not
        // stored.
        assertEquals(listOf("Failed to get results."), errors)
        assertNotEquals("tw-forged", AccessTokenProvider.accessToken)
        // With the state it sent, the token is taken and the profile is looked up.
        answer("tw-token", null)
        assertEquals("tw-token", AccessTokenProvider.accessToken)
        // Removed so that the Twitch config set here does not stay in place for other tests.
        AuthConfigs.configs.remove(SocialProvider.TWITCH)
    }

    @Test
    fun playGamesCancelFailsThenTheAccountSignsIn() {
        val game = startedGame()
        val guestSig = game.tortafenSignature
        val w = openWindow(game)
        w.btnGooglePlay.performClick()
        googleResult(game, null, Status(12501))
        loginFailedWithoutExternalAuth()

        // The same button signs in normally after a cancel.
        w.btnGooglePlay.performClick()
        val account = googleAccount("gp-7")
        googleResult(game, account)
        val request = signedInBy(game, guestSig, "google_play", LoginState.GOOGLE_PLAY, "gp-7")
        assertEquals(account.idToken, request.get("access_token").asString)
    }

    @Test
    fun facebookSignInTakesTheProfileFromGraphAndAnUnknownTokenFails() {
        val game = startedGame()
        val guestSig = game.tortafenSignature
        val w = openWindow(game)
        fun facebookResult(token: String, userId: String) {
            val login = shadowOf(game).nextStartedActivityForResult
            // The request the Facebook login built is read from the launch intent, so the answer
            // matches its application id and permissions.
            val request = login.intent.getBundleExtra(LoginFragment.REQUEST_KEY)!!.getParcelable<LoginClient.Request>(LoginFragment.EXTRA_REQUEST)!!
            assertEquals(setOf("openid", "public_profile", "email"), request.permissions)
            // Only the token and the user id vary; the other token fields stay null.
            val access = AccessToken(token, request.applicationId, userId, request.permissions, null, null, null, null, null, null)
            shadowOf(game).receiveResult(login.intent, Activity.RESULT_OK, Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, access)))
        }
        w.btnFacebook.performClick()
        facebookResult("fb_unknown", "fb-404")
        // A token the Backend does not know fails before any external auth is sent.
        loginFailedWithoutExternalAuth()

        // Registers the user with the Backend and returns a token for it; its name and email are
        // then checked in PrefUser.
        val token = Backend.state.facebookToken(BackendState.FacebookUser("fb-1001", "Ann Lee", "ann@fb.example"))
        w.btnFacebook.performClick()
        facebookResult(token, "fb-1001")
        val request = signedInBy(game, guestSig, "fb", LoginState.FACEBOOK, "fb-1001")
        assertEquals(token, request.get("access_token").asString)
        assertEquals("Ann Lee", PrefUser.userName)
        assertEquals("ann@fb.example", PrefUser.email)
    }

    @Test
    fun socialButtonsShowTheirWordsInsideTheWindow() {
        val game = startedGame()
        val w = openWindow(game)
        runFor(200)
        // The width of the dialog window's decor view is the bound each button must stay inside.
        val width = dialog<AuthFragment>(game, "Auth")!!.dialog!!.window!!.decorView.width
        for (button in listOf(w.btnFacebook, w.btnGoogle, w.btnGooglePlay, w.btnVk, w.btnHuawei)) {
            val x = IntArray(2).also { button.getLocationInWindow(it) }[0]
            val word = button.layout.getLineWidth(0)
            // Each button must lie inside the window, and its label must fit on one line between
            // its paddings; for example, a 300-wide button at x 24 in a 360-wide window ends at
            // 324, which is inside.
            assertTrue("${button.text}: $word wide at $x..${x + button.width} in $width", x >= 0 && x + button.width <= width &&
                button.layout.lineCount == 1 && word <= button.width - button.totalPaddingLeft - button.totalPaddingRight)
        }
        // The title must start at or right of the back button's right edge, so the two never
        // overlap.
        assertTrue(w.toolbar.title.left >= w.toolbar.backButton.right)
    }
}
