/*
 * Coroutine block that opens the stored support URL through the actions menu dialog; the scope is
 * unused.
 */
package tortafen.octomobsdk.ui.actions_menu

import kotlinx.coroutines.CoroutineScope
import tortafen.octomobsdk.shared.PrefGame

/** Opens the stored support URL. */
class SupportUrlOpener(
    private val dialog: ActionsMenuDialog
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val url = PrefGame.supportURL
        // Throws if no support URL is stored.
        dialog.openAuthUrl(url!!)
    }
}
