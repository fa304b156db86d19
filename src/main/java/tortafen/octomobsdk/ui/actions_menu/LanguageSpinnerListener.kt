/*
 * Handles picks in the actions menu language spinner: it maps the selected position to a
 * lowercased country code, then asks the dialog to confirm when a game page URL is stored, or
 * sends the switch directly otherwise.
 */
package tortafen.octomobsdk.ui.actions_menu

import android.view.View
import android.widget.AdapterView
import java.util.Locale
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.ui.langselector.LanguageSelectorAdapter

class LanguageSpinnerListener(
    private val dialog: ActionsMenuDialog
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The adapter's list is rebuilt to find the entry at position, so it must come out in the
        // order shown.
        val adapter = dialog.binding!!.spLangs.adapter as LanguageSelectorAdapter
        val countryCode = adapter.buildLanguageList()[position].countryCode
        // For example, "EN" becomes "en" under the device default locale.
        val selectedLanguage = countryCode.lowercase(Locale.getDefault())
        val gameUrl = PrefGame.htmlGameUrl
        // With a game page loaded the change needs confirmation first
        if (gameUrl != null && !gameUrl.isBlank()) {
            dialog.showChangeLangDialog(selectedLanguage)
            return
        }
        dialog.sendLangSwitch(selectedLanguage, null)
    }

    override fun onNothingSelected(adapterView: AdapterView<*>?) {
    }
}
