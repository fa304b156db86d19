package tortafen.octomobsdk.features.inbox

import android.view.View
import com.tortafen.inbox.ws.InboxSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testsupport.SdkTest
import tortafen.octomobsdk.shared.PrefInbox
import tortafen.octomobsdk.shared.PrefSession
import tortafen.octomobsdk.ui.InformDialog2
import tortafen.octomobsdk.ui.actions_menu.ActionsMenuDialog

class InboxControllerTest : SdkTest() {
    @Test
    fun socketCountShowsOnTheBadgeAndFollowsTheActivity() {
        val game = launch(demo.MainActivity::class.java)
        await("game-data login") { PrefSession.gameUserGUID > 0 }
        // The first socket opened with the config, before the login: no token yet, refused.
        assertEquals("/inbox?token=null", calls("/inbox").first().path)
        val socket = { sdk._inbox.socket?.currentState }

        game.pause().stop()
        assertEquals(InboxSocket.State.CLOSED, socket())
        game.restart().resume()
        await("socket open with the count") { socket() == InboxSocket.State.OPEN && PrefInbox.inboxUnreadCount == 1 }
        val page = "/inbox?token=" + PrefSession.inboxToken
        assertEquals(page, calls("/inbox").last().path)

        sdk.showActionsMenu()
        await("actions menu") { dialog<ActionsMenuDialog>(game.get(), "Actions")?.binding != null }
        val menu = dialog<ActionsMenuDialog>(game.get(), "Actions")!!.binding!!
        assertEquals(View.VISIBLE, menu.tvUnreadCount.visibility)
        assertEquals("1", menu.tvUnreadCount.text.toString())

        menu.rlInbox.performClick()
        await("inbox page") { dialog<InformDialog2>(game.get(), "Inbox")?.view != null }
        val shown = describe(dialog<InformDialog2>(game.get(), "Inbox")!!.view!!)
        assertTrue(shown, "web:https://misc.sdk.example$page" in shown)

        game.pause().stop()
        assertEquals(InboxSocket.State.CLOSED, socket())
    }
}
