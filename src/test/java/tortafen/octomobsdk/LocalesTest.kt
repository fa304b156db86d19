/*
 * Checks that the SDK loads its locale and translations once at launch, that later updateLocales
 * calls share one translations request, and that picking a language in the actions menu switches
 * the whole SDK. The test launches the demo game and waits for the game-data login. It then counts
 * backend requests and drives updateLocales three times without waiting between calls. Next it
 * opens the actions menu and selects Russian the way a tap would. It checks the localized button
 * text, the stored language, the switch-lang request and the toast. Finally it reuses a flagged
 * row for a code that has no flag.
 */
package tortafen.octomobsdk

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.tortafen.sdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import testsupport.SdkTest
import tortafen.octomobsdk.extensions.LocalizationHelper.localize
import tortafen.octomobsdk.shared.PrefAnalytics
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.shared.PrefSession
import tortafen.octomobsdk.ui.actions_menu.ActionsMenuDialog
import tortafen.octomobsdk.ui.langselector.LanguageSelectorAdapter

class LocalesTest : SdkTest() {
    @Test
    fun translationsAreLoadedOnceUsedByLocalizeAndTheLanguageSwitches() {
        val game = launch(demo.MainActivity::class.java)
        await("game-data login") { PrefSession.gameUserGUID > 0 }
        runFor(1_000) // nothing follows: the locale-then-translations loop has ended
        assertEquals(1, calls("/locale?").size)
        assertEquals(1, calls("/translations").size)
        assertTrue(PrefAnalytics.localesLoaded)
        // The set of supported languages comes from the loaded locale; the test adds "ua" to this
        // same set further down.
        assertEquals(setOf("en", "ru"), PrefGame.supportedLangs)
        // A phrase with no translation comes back unchanged, not null or empty.
        assertEquals("Unknown phrase", localize("Unknown phrase"))

        // Callers that come while the translations are on their way share that request; each runs once.
        val done = IntArray(3)
        sdk.updateLocales { done[0]++ }
        sdk.updateLocales { done[1]++ }
        sdk.updateLocales { done[2]++ }
        await("callbacks") { done.all { it == 1 } }
        runFor(1_000)
        assertEquals(listOf(1, 1, 1), done.toList())
        // The three callers add exactly one translations request, so the total goes from 1 to 2,
        // and no new locale request is made.
        assertEquals(2, calls("/translations").size)
        assertEquals(1, calls("/locale?").size)

        sdk.showActionsMenu()
        // The dialog is looked up by its "Actions" tag, and its binding stays null until its view
        // exists, so the test waits for the binding rather than the dialog.
        await("actions menu") { dialog<ActionsMenuDialog>(game.get(), "Actions")?.binding != null }
        val menu = dialog<ActionsMenuDialog>(game.get(), "Actions")!!.binding!!
        assertEquals(View.VISIBLE, menu.spLangs.visibility)
        // The match ignores case here, while the row lookups below compare "ru" and "ua" exactly
        // as stored.
        val ru = (menu.spLangs.adapter as LanguageSelectorAdapter).languages.indexOfFirst { it.countryCode.equals("ru", true) }
        menu.spLangs.setSelection(ru, false) // as a tap in the list (the shadowed one-argument form notifies twice)
        // The auth button's Russian label is the first visible sign that the menu has been
        // localized again; the stored language, the backend call and the toast are checked only
        // after it appears.
        await("language switched") { menu.btAuth.text.toString() == "Вход в аккаунт" }
        assertEquals("ru", PrefGame.currentLang)
        // Exactly one language-switch request is sent, and its JSON body carries only the new
        // code.
        assertEquals(listOf("{\"lang\":\"ru\"}"), calls("/switch-lang").map { it.body })
        assertEquals("Language changed: ru", ShadowToast.getTextOfLatestToast())

        // A row recycled from a flag for a code that has none shows no flag, only the code.
        PrefGame.supportedLangs.add("ua")
        val adapter = menu.spLangs.adapter as LanguageSelectorAdapter
        // A null convertView makes the adapter inflate a fresh row, which for "ru" shows a flag;
        // the next call passes this row back as convertView for "ua".
        val row = adapter.getView(adapter.languages.indexOfFirst { it.countryCode == "ru" }, null, menu.spLangs)
        adapter.getView(adapter.languages.indexOfFirst { it.countryCode == "ua" }, row, menu.spLangs)
        assertNull(row.findViewById<ImageView>(R.id.ivCountry).drawable)
        assertEquals("UA", row.findViewById<TextView>(R.id.tvCountry).text.toString())
    }
}
