/*
 * Robolectric UI tests for the SDK's HTML-game mode: each test makes the stub backend's game data
 * name an HTML page, starts the game, then drives the dialog or activity that shows the page. Page
 * events are faked by calling the WebView's clients and the page bridge directly, and dialogs are
 * found by their fragment tags ("HTML", "Actions", "Auth", "Inform", "Change lang"). Activities
 * this class builds itself are collected in a list and torn down after each test, and
 * KludgeActivity's static hooks are cleared as well.
 */
package tortafen.octomobsdk.ui.html

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import backend.Backend
import com.tortafen.sdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import tortafen.octomobsdk.KludgeActivity
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.features.billing.Transaction
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.shared.PrefSession
import tortafen.octomobsdk.ui.UiTest
import tortafen.octomobsdk.ui.langselector.LanguageSelectorAdapter

class HtmlGameTest : UiTest() {
    private val pageUrl = "https://misc.sdk.example/html-game"
    /**
     * Page callbacks and auth results, as strings in arrival order, so a test can assert the exact
     * sequence.
     */
    private val events = mutableListOf<String>()
    /**
     * Controllers of activities built here rather than by the base class; closeOthers destroys
     * them.
     */
    private val others = mutableListOf<ActivityController<*>>()

    @After
    fun closeOthers() {
        // Reversed so the last activity built is torn down first; runCatching lets the others
        // still be destroyed, and the static hooks still cleared, if one of them throws.
        others.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        // These static fields outlive a test, so they are cleared here and the next test does not
        // start with them set.
        KludgeActivity.onCreate = null
        KludgeActivity.kludgeActivity = null
    }

    /**
     * The URL and HTML callback are set before startGame so that no page event arrives before the
     * callback is in place; returns the dialog tagged "HTML".
     */
    private fun startHtmlGame(): HtmlGameDialog {
        Backend.state.htmlGameUrl = pageUrl
        sdk.tortaFenHTMLCallBack = object : TortaFen.TortaFenHTMLCallBack {
            override fun onPageFinished(url: String) { events += "finished $url" }
            override fun onProgressChanged(newProgress: Int) { events += "progress $newProgress" }
        }
        startGame()
        return shown("HTML")
    }

    /** Game data naming an HTML page shows it in the dialog; page callbacks, back, the page closing it. */
    @Test
    fun htmlGameDialogShowsAndCallsBack() {
        val html = startHtmlGame()
        val web = html.requireView().findViewById<WebView>(R.id.omwv)
        assertEquals(pageUrl, shadowOf(web).lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
        web.webChromeClient!!.onProgressChanged(web, 40)
        web.webChromeClient!!.onProgressChanged(web, 100)
        // One onPageFinished call is expected to give two "finished" entries, and the assertion
        // below pins that count.
        web.webViewClient.onPageFinished(web, pageUrl)
        assertEquals(listOf("progress 40", "progress 100", "finished $pageUrl", "finished $pageUrl"), events)

        // The content view is tidied 5 s after register: the game's views stay.
        fastForward(6_000)
        // The identity check shows the dialog kept its original WebView through the tidy-up,
        // rather than being rebuilt.
        assertTrue(html.isAdded && html.view!!.findViewById<WebView>(R.id.omwv) === web)
        assertTrue(describe(game.findViewById(android.R.id.content)).contains("Game:"))

        // Back on the HTML dialog opens the Actions menu; dismissing that menu leaves the HTML
        // game showing.
        html.requireDialog().onBackPressed()
        shown<DialogFragment>("Actions").dismiss()
        awaitClosed("Actions")
        assertTrue(html.isAdded)

        // The page's own close request, sent through the bridge, is what closes the HTML dialog.
        bridge(web).onClosePopup("game")
        awaitClosed("HTML")
        // The next game data (a server change) shows the game again and still reaches the host.
        assertTrue(game.changeServer("s1"))
        await("server s1") { game.tortafenServerId == "s1" }
        shown<DialogFragment>("HTML")
    }

    /** Language switch in HTML mode: a language pick asks to restart first; the prompt stays open until the switch succeeds. */
    @Test
    fun languageSwitchAsksToRestart() {
        startHtmlGame()
        assertTrue(game.showActionsMenu())
        val menu = shown<DialogFragment>("Actions")
        val spinner = menu.requireView().findViewById<Spinner>(R.id.spLangs)
        // Finding the index by country code keeps the test independent of the order in the
        // adapter's list.
        val ru = (spinner.adapter as LanguageSelectorAdapter).languages.indexOfFirst { it.countryCode == "ru" }
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, ru, ru.toLong())
        val prompt = shown<DialogFragment>("Change lang")
        assertTrue(text(prompt).contains("you need to restart the game"))
        // Picking a language only opens the prompt; no switch request is sent until OK is tapped.
        assertTrue(calls("/switch-lang").isEmpty())

        // Queues a single failure: the next request whose path contains "/switch-lang" gets HTTP
        // 500 with error code 1300 in its body, and later requests are handled normally.
        Backend.failNext("/switch-lang", 500, 1300)
        tap(prompt.requireView(), "OK")
        await("the failed switch") { calls("/switch-lang").size == 1 }
        // Gives the failed answer time to be handled, after which the prompt must still be open
        // for a retry.
        runFor(500)
        assertTrue(prompt.isAdded)
        // Saved so that a changed signature after the retry proves a new game session began.
        val session = PrefSession.gameSig
        tap(prompt.requireView(), "OK")
        awaitClosed("Change lang")
        assertEquals("ru", PrefGame.currentLang)
        await("a new game session") { PrefSession.gameSig != session }
    }

    /** Log-out in HTML mode: the log-out dialog, and confirming it ends the HTML game. */
    @Test
    fun logOutDialogEndsHtmlGame() {
        startHtmlGame()
        assertTrue(game.authenticateUser())
        var auth = shown<DialogFragment>("Auth")
        // Switches to register mode and submits matching passwords, which creates a real account
        // rather than a guest.
        auth.requireView().findViewById<View>(R.id.btnRegisterMode).performClick()
        auth.requireView().findViewById<EditText>(R.id.etEmail).setText("player@mail.example")
        auth.requireView().findViewById<EditText>(R.id.etPassword).setText("secret1")
        auth.requireView().findViewById<EditText>(R.id.etConfirmPassword).setText("secret1")
        auth.requireView().findViewById<View>(R.id.btnCreateAccount).performClick()
        awaitClosed("Auth")
        await("the login window again") { game.authenticateUser() }
        auth = shown("Auth")
        tap(auth.requireView(), "Log out")
        var dialog = shown<DialogFragment>("Inform")
        assertTrue(text(dialog), text(dialog).contains("Are you sure want to logout?"))
        tap(dialog.requireView(), "Cancel")
        awaitClosed("Inform")
        // Cancel on the log-out question leaves the HTML game showing.
        assertTrue(dialog<DialogFragment>(game, "HTML") != null)

        // The host keeps its login request open (no result came), so the menu opens the window.
        assertTrue(game.showActionsMenu())
        tap(shown<DialogFragment>("Actions").requireView(), "Account login")
        tap(shown<DialogFragment>("Auth").requireView(), "Log out")
        dialog = shown("Inform")
        // Cleared before OK, so the game data served after log-out names no page and the HTML
        // dialog closes instead of coming back.
        Backend.state.htmlGameUrl = null
        tap(dialog.requireView(), "OK")
        awaitClosed("HTML")
        await("the log-out toast") { ShadowToast.getTextOfLatestToast() == "User logged out" }
        // A real account's log-out leads to the login window, not to a guest.
        shown<DialogFragment>("Auth")
    }

    /** A host registered as a plain Activity gets the HTML game in HTMLGameActivity; back asks to quit. */
    @Test
    fun deprecatedHostGetsHtmlGameActivity() {
        Backend.state.htmlGameUrl = pageUrl
        // A plain Activity, not the SDK's own host type, is what selects the deprecated path; it
        // is tracked for teardown.
        val host = Robolectric.buildActivity(Activity::class.java).also { others += it }.setup().get()
        @Suppress("DEPRECATION")
        sdk.registerDeprecated(host, object : TortaFen.TortaFenCallBack {
            override fun onPurchased(sku: String, transaction: Transaction?) {}
            override fun onLanguageChanged(language: String) {}
            override fun onUserAuthSuccess(gameUserId: Long, signature: String) { events += "auth $gameUserId" }
            override fun onUserAuthFailure(error: Throwable) { events += "failure $error" }
            override fun onUserLogOut() {}
            override fun onServerChanged(server: String) {}
            override fun onServerChangeError(error: Throwable?) {}
            override fun onPayError(errorCode: Int, error: Throwable?) {}
        })
        val started = mutableListOf<Intent>()
        // Each poll moves every intent started so far into started, because nextStartedActivity
        // hands out each one only once; generateSequence stops at its null result.
        fun next(type: Class<*>): Intent {
            await(type.simpleName + " started") {
                generateSequence { shadowOf(app).nextStartedActivity }.forEach { started += it }
                started.any { it.component?.className == type.name }
            }
            return started.first { it.component?.className == type.name }
        }
        // KludgeActivity has to be built from its intent for the flow to continue on to
        // HTMLGameActivity.
        Robolectric.buildActivity(KludgeActivity::class.java, next(KludgeActivity::class.java)).also { others += it }.setup()
        val intent = next(HTMLGameActivity::class.java)
        // Auth must have succeeded before the game activity starts; the event list is the failure
        // message.
        assertTrue(events.toString(), events.any { it.startsWith("auth ") })
        val activity = Robolectric.buildActivity(HTMLGameActivity::class.java, intent).also { others += it }.setup().get()
        val web = activity.findViewById<WebView>(R.id.omwv)
        assertEquals(pageUrl, shadowOf(web).lastLoadedUrl)
        // The bridge takes a label and a text; only the text is checked in the clipboard.
        bridge(web).pasteToClipboard("Player", "p-314")
        assertEquals("p-314", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        // Idling runs the pending fragment transaction, so the quit dialog can be found by its
        // tag.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val quit = activity.supportFragmentManager.findFragmentByTag("Inform") as DialogFragment
        assertTrue(describe(quit.requireView()).contains("Are you sure you want to quit the game?"))
    }
}
