/*
 * Drives the demo game through a guest login and checks three things in order: the unread count
 * the inbox socket delivers shows on the actions menu badge, opening and reading the inbox page
 * clears that badge, and the socket opens and closes with whichever of the app's activities is in
 * front. The steps share one game activity, one socket reader and one menu binding, so each step
 * starts from the state the one before it left.
 */
package tortafen.octomobsdk.features.inbox

import android.view.View
import com.tortafen.inbox.ws.InboxSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import testsupport.SdkTest
import tortafen.authsocial.intenal.webview.WebAuthActivity
import tortafen.octomobsdk.shared.PrefInbox
import tortafen.octomobsdk.shared.PrefSession
import tortafen.octomobsdk.ui.WebInformDialog
import tortafen.octomobsdk.ui.actions_menu.ActionsMenuDialog
import java.net.URL

class InboxControllerTest : SdkTest() {
    @Test
    fun socketCountShowsOnTheBadgeAndFollowsTheActivity() {
        // The activity controller is kept so that later steps can drive the game's pause, stop,
        // restart and resume by hand.
        val game = launch(demo.MainActivity::class.java)
        await("game-data login") { PrefSession.gameUserGUID > 0 }
        // The lambda reads the socket anew on each call; a null socket gives a null state, so
        // awaits on OPEN keep waiting instead of failing.
        val socket = { sdk._inbox.socket?.currentState }
        // A first launch that stays in front: the socket reopens with the game data's signature.
        await("socket open with the count") { socket() == InboxSocket.State.OPEN && PrefInbox.inboxUnreadCount == 1 }
        val page = "/inbox?token=" + PrefSession.gameSig
        // The last /inbox request must carry the game signature as its token, and the web view is
        // then checked for this same path.
        assertEquals(page, calls("/inbox").last().path)

        sdk.showActionsMenu()
        await("actions menu") { dialog<ActionsMenuDialog>(game.get(), "Actions")?.binding != null }
        // This binding is reused after the inbox dialog opens, so the badge check further down
        // reads the same menu views.
        val menu = dialog<ActionsMenuDialog>(game.get(), "Actions")!!.binding!!
        assertEquals(View.VISIBLE, menu.tvUnreadCount.visibility)
        assertEquals("1", menu.tvUnreadCount.text.toString())

        menu.rlInbox.performClick()
        await("inbox page") { dialog<WebInformDialog>(game.get(), "Inbox")?.view != null }
        val shown = describe(dialog<WebInformDialog>(game.get(), "Inbox")!!.view!!)
        assertTrue(shown, "web:https://misc.sdk.example$page" in shown)
        URL("https://misc.sdk.example$page").readText() // the web view loads the page, which marks the messages read
        // Nothing in the test resets the count, so the badge can only clear once the read reaches
        // the SDK.
        await("badge cleared") { menu.tvUnreadCount.visibility == View.GONE }

        // Another of the app's screens comes in front, started before the game stops: the socket stays open.
        val signIn = Robolectric.buildActivity(WebAuthActivity::class.java).setup()
        // The sign-in activity started before the game stopped, so an app activity is still
        // started at this point and the socket must stay open.
        game.pause().stop()
        assertEquals(InboxSocket.State.OPEN, socket())
        signIn.pause().stop().destroy()
        // Destroying the last started activity is what closes the socket.
        assertEquals(InboxSocket.State.CLOSED, socket())
        game.restart().resume()
        await("socket open again") { socket() == InboxSocket.State.OPEN }
    }
}
