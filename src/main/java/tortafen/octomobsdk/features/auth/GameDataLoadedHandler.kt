package tortafen.octomobsdk.features.auth

import tortafen.common.extensions.launchRequest
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.network.TortafenApi
import tortafen.octomobsdk.network.response.gamedata.GameDataResponse

/**
 * The success continuation of [GuestLogin]'s game-data request: stores the response, then syncs
 * the payable-pack products in the background.
 */
internal class GameDataLoadedHandler(
    private val callBack: TortaFen.TortaFenCallBack?,
    private val onComplete: ((Boolean) -> Unit)?,
    private val api: TortafenApi
) {
    fun onLoaded(response: GameDataResponse) {
        // Released first, so a new login may start while packs are still syncing.
        Auth.gameLoginInProgress = false
        response.save(callBack)
        // Success is reported before the payable packs are requested.
        onComplete?.invoke(true)

        api.getPayablePacksV2().launchRequest {
            PackProductsSync(it).sync()
        }
    }
}
