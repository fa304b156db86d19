/*
 * Starts one HTML game, then calls each JavaScript bridge method as a page would and checks the
 * effect: which dialog fragment opens or closes, which page opens, what lands on the clipboard,
 * and which backend path receives a call. UiTest supplies the started game and the helpers that
 * find shown dialogs and their bridges. The test ends by reloading the game and waiting for a new
 * activity with a logged-in user.
 */
package tortafen.octomobsdk

import android.content.ClipboardManager
import android.content.Context
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import backend.Backend
import com.tortafen.sdk.R
import demo.JSBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import tortafen.octomobsdk.extensions.showPrePayDialog
import tortafen.octomobsdk.shared.PublishType
import tortafen.octomobsdk.ui.UiTest

class JavaScriptInterfaceTest : UiTest() {

    /** Each call a page makes through the bridge, from the HTML game's page and the SDK's dialogs' pages. */
    @Test
    fun pageCallsReachTheSdk() {
        // Giving the backend an HTML game URL makes the started game show the HTML dialog, whose
        // web view the bridge is taken from.
        Backend.state.htmlGameUrl = "https://misc.sdk.example/html-game"
        startGame()
        val js = bridge(shown<DialogFragment>("HTML").requireView().findViewById(R.id.omwv))

        js.showActionsMenu()
        shown<DialogFragment>("Actions")
        js.showServerChoosePopup()
        val server = shown<DialogFragment>("Server")
        // Opening the server popup closes the actions menu.
        awaitClosed("Actions")
        bridge(server.requireView().findViewById(R.id.wv)).onClosePopup("server")
        awaitClosed("Server")

        js.openAuthWindow()
        shown<DialogFragment>("Auth").dismiss()
        awaitClosed("Auth")

        openedPages()
        js.showSupportMenu()
        var pages = listOf<String>()
        await("the support page") { pages = openedPages(); pages.isNotEmpty() }
        assertTrue(pages.single().startsWith("https://misc.sdk.example/support?mobile_code="))

        js.pasteToClipboard("Account id", "1001")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("1001", clip.getItemAt(0).text)

        js.onGameEntrance("hero")
        await("the nickname") { calls("/nickname").any { "hero" in it.body } }
        js.onGameLevelUp(7)
        await("the level") { calls("/level").any { "7" in it.body } }

        sdk.setPublishType(PublishType.STANDALONE)
        js.showRechargePopup("gems_100", "{\"order\":\"o1\"}")
        shown<DialogFragment>("Pay")
        await("the payment session") { calls("/payments/sessions").isNotEmpty() }
        // The transit string arrives as a nested JSON object under options.transit, next to the
        // sku.
        assertEquals("{\"options\":{\"transit\":{\"order\":\"o1\"},\"sku\":\"gems_100\"}}", calls("/payments/sessions").single().body)

        // The pre-pay page's skip runs the continue step, then closes the dialog.
        val proceeded = mutableListOf<Boolean>()
        game.showPrePayDialog("https://misc.sdk.example/pre-order", false) { proceeded += it }
        val prePay = shown<DialogFragment>("PrePay")
        assertEquals("[Continue] | web:https://misc.sdk.example/pre-order", text(prePay))
        bridge(prePay.requireView().findViewById(R.id.wvContent)).skipWindow()
        awaitClosed("PrePay")
        assertEquals(listOf(true), proceeded)

        // Kept so the restarted activity can be told apart from this one by identity.
        val before = JSBridge.mMainActivity
        js.reloadGame()
        awaitClosed("HTML")
        // The restarted game logs in again: its game data shows the HTML game anew in the new activity.
        await("the game's activity restarted with a session") { JSBridge.mMainActivity !== before && JSBridge.getUserId() > 0 }
        // game now points at the new activity, so the final check looks for the HTML dialog there.
        game = JSBridge.mMainActivity!!
        shown<DialogFragment>("HTML")
    }
}
