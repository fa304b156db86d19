/*
 * Exercises server selection as the host game asks for it: by a known external id, by a pick on
 * the server-list page when the id is empty, and through the error path with both the SDK's and
 * the host's dialogs. Each test starts a game through UiTest, calls MainActivity.changeServer, and
 * then checks the callback strings, the Backend's recorded calls and the stored session values.
 * Failures are set up in advance with Backend.failNext, and the retry test shows that a later call
 * to the same endpoint goes through.
 */
package tortafen.octomobsdk.features.server

import android.content.DialogInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import backend.Backend
import com.tortafen.sdk.R
import demo.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import tortafen.octomobsdk.shared.PrefSession
import tortafen.octomobsdk.ui.UiTest

class ServerTest : UiTest() {

    /**
     * The select-server-by-external-id calls also contain /select-server, so the endsWith filter
     * is needed to keep only the calls that pick by numeric server_id.
     */
    private fun selectCalls() = calls("/select-server").filter { it.path.endsWith("/select-server") }

    /** The game's server id goes to the external-id endpoint; the callback gets the result, also a failure. */
    @Test
    fun hostChangesServerWithCallback() {
        startGame()
        val results = mutableListOf<String>()
        // Each result is flattened to ok|id|message, so an empty id or message leaves nothing
        // between the bars; a success reads true|s1| and a failure reads false||text.
        val callback = MainActivity.ServerChangeCallback { ok, id, message -> results += "$ok|$id|$message" }
        assertTrue(game.changeServer("s1", callback))
        await("the callback") { results.isNotEmpty() }
        assertEquals("true|s1|", results.single())
        assertTrue(calls("select-server-by-external-id").single().body.contains("\"external_id\":\"s1\""))
        // The external id is kept as given, while the session stores the numeric id the Backend
        // mapped it to, which is 1 for s1.
        assertEquals("s1", game.tortafenServerId)
        assertEquals(1L, PrefSession.gameServerId)

        Backend.failNext("select-server-by-external-id", 500, 1300)
        assertTrue(game.changeServer("s2", callback))
        await("the failure") { results.size == 2 }
        // A failure carries no id, only the error text, and the previously selected s1 stays in
        // place.
        assertEquals("false||Fill all required fields, please.", results[1])
        assertEquals("s1", game.tortafenServerId)
    }

    /** The server list, a pick on its page (server://<id>, followed once within a second), the dialog closing, the pick as the callback's success. */
    @Test
    fun serverListPickSelectsServer() {
        startGame()
        val results = mutableListOf<String>()
        // An empty id makes changeServer open the server-list dialog instead of calling the
        // external-id endpoint.
        assertTrue(game.changeServer("") { ok, id, message -> results += "$ok|$id|$message" })
        val dialog = shown<DialogFragment>("Server")
        val web = dialog.requireView().findViewById<WebView>(R.id.wv)
        assertEquals("https://core.sdk.example/api/v2/game-servers/window?session_key=${PrefSession.gameSessionKey}", shadowOf(web).lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
        navigate(web, "server://1")
        // A duplicate pick: single() on selectCalls below fails if this second link also sent a
        // request.
        navigate(web, "server://1")
        awaitClosed("Server")
        await("server s1") { game.tortafenServerId == "s1" }
        assertEquals(listOf("true|s1|"), results)
        assertTrue(selectCalls().single().body.contains("\"server_id\":1"))
        assertEquals("s1", PrefSession.gameServerExternalId)
    }

    /** Server change error path: the SDK's error dialog and the host's dialog, whose Retry selects the server. */
    @Test
    fun backendErrorShowsErrorDialogsAndRetry() {
        startGame()
        Backend.failNext("select-server-by-external-id", 500, 1300)
        assertTrue(game.changeServer("s1"))
        val error = shown<DialogFragment>("Inform")
        // Only the presence of an icon is checked, not which drawable it is.
        assertTrue(error.requireView().findViewById<ImageView>(R.id.ivIcon).drawable != null)
        await("the host's dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val host = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Server selection failed", shadowOf(host).title)
        val message = error.requireView().findViewById<TextView>(R.id.tvText).text
        assertEquals("Fill all required fields, please.", message)
        // The host's alert must show exactly the text shown in the SDK's own dialog.
        assertEquals(message, shadowOf(host).message)
        tap(error.requireView(), "OK")
        awaitClosed("Inform")
        // Retry repeats the external-id call, and this time it succeeds, which makes two calls to
        // that endpoint in total.
        host.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await("server s1 on retry") { game.tortafenServerId == "s1" }
        assertEquals(2, calls("select-server-by-external-id").size)
    }
}
