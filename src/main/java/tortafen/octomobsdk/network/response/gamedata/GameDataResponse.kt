package tortafen.octomobsdk.network.response.gamedata

import com.google.gson.annotations.SerializedName
import java.util.Date
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.shared.PrefSession

/**
 * The game login: game, server and player ids and the game session.
 */
data class GameDataResponse(
    @SerializedName("game_id")
    val gameId: Long = 0,
    @SerializedName("server_id")
    val serverId: Long = 0,
    @SerializedName("server_external_id")
    val serverExternalId: String? = null,
    @SerializedName("user_id")
    val userId: Long = 0,
    @SerializedName("user_guid")
    val userGuid: Long = 0,
    @SerializedName("is_adult")
    val isAdult: Boolean = true,
    @SerializedName("session_key")
    val sessionKey: String? = null,
    @SerializedName("sig")
    val sig: String? = null,
    @SerializedName("ts")
    val ts: Int = 0,
    /** Lifetime of the session key in seconds. */
    @SerializedName("exp")
    val exp: Int = 3600,
    @SerializedName("html_game_url")
    val htmlGameUrl: String? = null
) {
    /**
     * Stores the game session, shows an HTML game if the answer names one, then tells the host.
     */
    fun save(callBack: TortaFen.TortaFenCallBack?) {
        PrefSession.gameId = gameId
        PrefSession.gameServerId = serverId
        PrefSession.gameServerExternalId = serverExternalId
        PrefSession.gameUserId = userId
        PrefSession.gameUserGUID = userGuid
        PrefSession.gameIsAdult = isAdult
        PrefSession.gameSessionKey = sessionKey
        PrefSession.gameSig = sig
        // The signature is the token the inbox page and socket take.
        PrefSession.inboxToken = sig
        PrefSession.gameTs = ts
        PrefSession.gameExp = exp
        PrefSession.lastGameSessionRefreshedInSecs = Date().time / 1000
        PrefGame.htmlGameUrl = htmlGameUrl
        TortaFen.getInstance().checkIfHTMLGame()
        callBack?.onUserAuthSuccess(userId, sig ?: "")
    }
}
