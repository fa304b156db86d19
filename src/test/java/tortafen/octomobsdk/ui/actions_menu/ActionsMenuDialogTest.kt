package tortafen.octomobsdk.ui.actions_menu

import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import com.tortafen.sdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.shared.PrefInbox
import tortafen.octomobsdk.shared.PrefSession
import tortafen.octomobsdk.shared.PublishType
import tortafen.octomobsdk.ui.UiTest
import tortafen.octomobsdk.ui.langselector.LanguageSelectorAdapter

class ActionsMenuDialogTest : UiTest() {

    private fun openMenu(): ActionsMenuDialog {
        assertTrue(game.showActionsMenu())
        return shown("Actions")
    }

    /** The menu from the host, its buttons as the config sets them, and what each does. */
    @Test
    fun menuButtonsFollowConfigAndAct() {
        startGame()
        var menu = openMenu()
        for (label in listOf("[Account login]", "[Add funds]", "[Server selection]", "[Community]", "[Support]", "Inbox", "[Close the game]", "TortaFen 1.7.53-g-google"))
            assertTrue(label, text(menu).contains(label))
        tap(menu.requireView(), "Community")
        tap(menu.requireView(), "Support")
        val pages = mutableListOf<String>()
        await("both pages") { pages.addAll(openedPages()); pages.size == 2 }
        assertTrue(pages.toString(), pages.any { it.startsWith("https://misc.sdk.example/community?mobile_code=otc_") })
        assertTrue(pages.toString(), pages.any { it.startsWith("https://misc.sdk.example/support?mobile_code=otc_") })

        // Unread messages show on the inbox row; the inbox opens with the player's token, after the page's own query.
        PrefInbox.updateInboxUnreadCount(3)
        PrefSession.inboxURI = PrefInbox.inboxURL + "?tab=news"
        runFor(200)
        assertEquals(View.VISIBLE, menu.requireView().findViewById<View>(R.id.tvUnreadCount).visibility)
        assertTrue(text(menu), text(menu).contains("Inbox | 3"))
        menu.requireView().findViewById<View>(R.id.rlInbox).performClick()
        val inbox = shown<DialogFragment>("Inbox")
        val web = inbox.requireView().findViewById<WebView>(R.id.wvContent)
        assertEquals("https://misc.sdk.example/inbox?tab=news&token=${PrefSession.gameSig}", shadowOf(web).lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
        // A link on the inbox's host loads in place; a link to another site opens in a browser tab.
        navigate(web, "https://misc.sdk.example/inbox?tab=all")
        navigate(web, "https://elsewhere.example/news")
        assertEquals("https://misc.sdk.example/inbox?tab=all", shadowOf(web).lastLoadedUrl)
        assertEquals(listOf("https://elsewhere.example/news"), openedPages())
        bridge(web).onClosePopup("inbox")
        awaitClosed("Inbox")

        // Close, then a count change after the menu went must not reach its views.
        menu.requireView().findViewById<View>(R.id.btClose).performClick()
        awaitClosed("Actions")
        PrefInbox.updateInboxUnreadCount(0)
        runFor(200)

        PrefGame.showBtServer = false
        PrefGame.showBtBuy = false
        PrefGame.showBtCommunity = false
        menu = openMenu()
        assertFalse(text(menu).contains("Server selection"))
        assertFalse(text(menu).contains("Add funds"))
        assertFalse(text(menu).contains("Community"))
        PrefGame.showBtServer = true
        PrefGame.showBtBuy = true
        menu.dismissSafely()
        awaitClosed("Actions")

        tap(openMenu().requireView(), "Close the game")
        val quit = shown<DialogFragment>("Inform")
        assertTrue(text(quit), text(quit).contains("Are you sure you want to quit the game?"))
        tap(quit.requireView(), "Cancel")
        awaitClosed("Inform")
        assertFalse(game.isFinishing)

        tap(openMenu().requireView(), "Server selection")
        shown<DialogFragment>("Server")
        awaitClosed("Actions")

        tap(openMenu().requireView(), "Account login")
        shown<DialogFragment>("Auth")
        awaitClosed("Actions")

        // Without Google Play installed its billing is never ready; a store-less build opens the pack picker.
        sdk.setPublishType(PublishType.STANDALONE)
        tap(openMenu().requireView(), "Add funds")
        shown<DialogFragment>("Pay")
        awaitClosed("Actions")
    }

    /** Language switch from the menu: a language pick is sent, stored, shown in the menu and told to the game. */
    @Test
    fun languagePickSwitchesLanguage() {
        startGame()
        val menu = openMenu()
        val spinner = menu.requireView().findViewById<Spinner>(R.id.spLangs)
        val ru = (spinner.adapter as LanguageSelectorAdapter).languages.indexOfFirst { it.countryCode == "ru" }
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, ru, ru.toLong())
        await("the language toast") { ShadowToast.getTextOfLatestToast() == "Language changed: ru" }
        assertEquals("ru", PrefGame.currentLang)
        assertTrue(calls("/switch-lang").single().body.contains("\"ru\""))
        // Phrases with a translation change, the others stay as they are.
        assertTrue(text(menu), text(menu).contains("[Вход в аккаунт]"))
        assertTrue(text(menu), text(menu).contains("[Community]"))
    }

    /** The support page from the host, with the one-time code that names the account, or without it. */
    @Test
    fun hostOpensSupportPage() {
        startGame()
        openedPages()
        assertTrue(game.showSupportMenu())
        var pages = listOf<String>()
        await("the support page") { pages = openedPages(); pages.isNotEmpty() }
        assertTrue(pages.toString(), pages.single().startsWith("https://misc.sdk.example/support?mobile_code=otc_"))
        PrefGame.useAuthToken4SupportLinks = false
        assertTrue(game.showSupportMenu())
        await("the plain support page") { pages = openedPages(); pages.isNotEmpty() }
        assertEquals(listOf("https://misc.sdk.example/support"), pages)
    }
}
