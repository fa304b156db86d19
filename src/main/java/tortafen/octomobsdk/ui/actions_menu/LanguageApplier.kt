/*
 * Success handler for a language switch that ignores the response: it saves the code given at
 * construction, refreshes the dialog, notifies the game callback, then runs the optional
 * follow-up.
 */
package tortafen.octomobsdk.ui.actions_menu

import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.network.response.locales.LangsResponse
import tortafen.octomobsdk.shared.PrefGame

/** Stores the chosen language, refreshes the dialog and notifies the game callback. */
class LanguageApplier(
    private val languageCode: String,
    private val dialog: ActionsMenuDialog,
    private val onApplied: (() -> Unit)?
) : suspend (LangsResponse) -> Unit {

    override suspend fun invoke(response: LangsResponse) {
        PrefGame.currentLang = languageCode
        dialog.applyUiState()
        // Passes the value read back after the save.
        TortaFen.instance.tortaFenCallBack?.onLanguageChanged(PrefGame.currentLang)
        onApplied?.invoke()
    }
}
