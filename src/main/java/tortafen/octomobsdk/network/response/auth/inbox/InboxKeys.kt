/*
 * Inbox settings from the server config: the inbox page URL.
 */
package tortafen.octomobsdk.network.response.auth.inbox

import com.google.gson.annotations.SerializedName

data class InboxKeys(
    @SerializedName("url")
    val url: String? = null
)
