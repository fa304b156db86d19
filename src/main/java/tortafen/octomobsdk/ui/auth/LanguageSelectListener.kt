/*
 * Reacts to a pick in the language spinner by storing the chosen language in PrefGame, refreshing
 * the auth fragment's views and passing the new language to the SDK callback, if one is set.
 */
package tortafen.octomobsdk.ui.auth

import android.view.View
import android.widget.AdapterView
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.ui.langselector.LanguageSelectorAdapter
import java.util.Locale

internal class LanguageSelectListener(private val owner: AuthFragment) : AdapterView.OnItemSelectedListener {

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The adapter must be a LanguageSelectorAdapter or this cast throws.
        val selectorAdapter = owner.binding?.languageSpinner?.adapter as LanguageSelectorAdapter
        // The list is rebuilt on each selection and indexed by the spinner position, so its order
        // must match the spinner's items.
        val countryCode = selectorAdapter.buildLanguageList()[position].countryCode
        // Lowercased with the device locale, so a code of "EN" is stored as "en".
        var lang = countryCode.lowercase(Locale.getDefault())
        PrefGame.currentLang = lang
        owner.updateViews()
        TortaFen.instance.tortaFenCallBack?.onLanguageChanged(PrefGame.currentLang)
    }
}
