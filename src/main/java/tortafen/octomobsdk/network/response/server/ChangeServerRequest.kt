/*
 * Request bodies for switching the game server, by numeric id or by external id.
 */
package tortafen.octomobsdk.network.response.server

import com.google.gson.annotations.SerializedName

data class ChangeServerRequest(
    @SerializedName("server_id")
    val serverId: Int
)

data class ChangeServerByExternalRequest(
    @SerializedName("external_id")
    val externalId: String
)
