/*
 * Coroutine block that reads the community URL from PrefGame and hands it to the actions menu
 * dialog's openAuthUrl; the scope is unused.
 */
package tortafen.octomobsdk.ui.actions_menu

import kotlinx.coroutines.CoroutineScope
import tortafen.octomobsdk.shared.PrefGame

/** Opens the stored community URL. */
class CommunityUrlOpener(
    private val dialog: ActionsMenuDialog
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val url = PrefGame.communityURL
        // Throws if no community URL is stored.
        dialog.openAuthUrl(url!!)
    }
}
