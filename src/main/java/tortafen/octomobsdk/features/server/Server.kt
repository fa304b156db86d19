/*
 * Lets the game change server, through a picker dialog or directly by an external id. Both paths
 * end in select, which runs the request on ApiClient, saves the returned game data and reports the
 * server's external id to the host callback. A failed request goes to TortaFen's
 * onServerChangeError instead. registerServerModule must run before a change without an id,
 * because the picker needs the activity.
 */
package tortafen.octomobsdk.features.server

import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Deferred
import tortafen.common.extensions.launchSafelyWithErrorCallback
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.bringMainActivityToFront
import tortafen.octomobsdk.extensions.dismissAllDialogs
import tortafen.octomobsdk.network.ApiClient
import tortafen.octomobsdk.network.TortafenApi
import tortafen.octomobsdk.network.response.gamedata.GameDataResponse
import tortafen.octomobsdk.network.response.server.ChangeServerByExternalRequest
import tortafen.octomobsdk.network.response.server.ChangeServerRequest
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.shared.PrefSession
import tortafen.octomobsdk.ui.server.ServerDialog

/**
 * Game-server choice: without an id the server list opens and its pick is sent; an id from the
 * game is sent as the server's external id. The chosen server's game data is stored.
 */
class Server(private val callback: TortaFen.TortaFenCallBack?) {

    /**
     * Set only by registerServerModule. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: FragmentActivity

    fun registerServerModule(activity: FragmentActivity) {
        this.activity = activity
    }

    fun changeServer(serverId: String? = null) {
        // A null, empty or whitespace-only id opens the picker. Any other id is sent as an
        // external id.
        if (serverId.isNullOrBlank()) showServerDialog()
        else select { it.changeServerByExternalId(appId = PrefGame.gameBundle, gameId = PrefSession.gameId.toString(), request = ChangeServerByExternalRequest(serverId)) }
    }

    private fun showServerDialog() {
        // Other dialogs are closed and the main activity is raised, so the picker ends up in
        // front.
        activity.dismissAllDialogs()
        TortaFen.getInstance().bringMainActivityToFront()
        try {
            val dialog = ServerDialog().apply {
                // Each pick sends its own request, with the list's id in ChangeServerRequest
                // rather than as an external id.
                serverListener = { id ->
                    select { it.changeServer(appId = PrefGame.gameBundle, gameId = PrefSession.gameId.toString(), request = ChangeServerRequest(id)) }
                }
            }
            // commitAllowingStateLoss lets the dialog be added even after the activity has saved
            // its state.
            activity.supportFragmentManager.beginTransaction()
                .add(dialog, "Server")
                .commitAllowingStateLoss()
        } catch (e: IllegalStateException) {
            // The dialog is skipped if the transaction fails
        }
    }

    private fun select(request: (TortafenApi) -> Deferred<GameDataResponse>) {
        ApiClient.launchWithApi("https://core.") { api ->
            request(api).launchSafelyWithErrorCallback({ response ->
                response.save(null)
                // Read only after save(null), so it reflects what that save stored. When no
                // external id is stored, the callback gets an empty string.
                callback?.onServerChanged(PrefSession.gameServerExternalId ?: "")
            }, { error -> TortaFen.getInstance().onServerChangeError(error) })
        }
    }
}
