package tortafen.octomobsdk.features.inbox

import androidx.fragment.app.FragmentActivity
import com.chibatching.kotpref.livedata.asLiveData
import com.tortafen.inbox.ws.InboxSocket
import tortafen.octomobsdk.shared.PrefInbox
import tortafen.octomobsdk.shared.PrefSession

/**
 * Keeps the inbox socket of the configured inbox open while the app is in front, and stores the
 * unread count it reports in [PrefInbox] (the actions menu's badge reads it there).
 */
class InboxController {

    private var activity: FragmentActivity? = null

    var socket: InboxSocket? = null
        private set

    /** The game session's token the socket was opened with. */
    private var token: String? = null

    fun attachActivity(activity: FragmentActivity) {
        this.activity = activity
        connectInbox()
        // A new game session (game data, log-in, server change) brings a new token: reopen with it while in front.
        PrefSession.asLiveData(PrefSession::inboxToken).observe(activity) { if (it != null && it != token) connectInbox() }
    }

    /** Does nothing until the config names an inbox. The token is added as the inbox page gets it. */
    fun connectInbox() {
        val url = PrefInbox.inboxURL
        if (url.isNullOrBlank()) return
        val socketUrl = if (url.contains("token=")) url else "$url?token=${PrefSession.inboxToken}"
        socket?.close()
        token = PrefSession.inboxToken
        socket = InboxSocket(socketUrl, ::onUnreadCount).also { it.connect() }
    }

    fun disconnectInbox() {
        socket?.close()
    }

    private fun onUnreadCount(count: Int) {
        // Socket callbacks run off the main thread; the badge observes the preference there.
        activity?.runOnUiThread { PrefInbox.updateInboxUnreadCount(count) } ?: PrefInbox.updateInboxUnreadCount(count)
    }
}
