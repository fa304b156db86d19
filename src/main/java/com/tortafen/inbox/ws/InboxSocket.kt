/*
 * Keeps one OkHttp web socket to the given URL and tracks its state in a volatile field that any
 * thread may read. connect starts the handshake and sets CONNECTING; OkHttp's listener callbacks
 * then set OPEN or CLOSED. Text messages are parsed as JSON, and a malformed one is dropped. A
 * message with an "unread" key passes its value to onUnreadCount on OkHttp's thread; optInt gives
 * 0 when that value is not a number.
 */
package com.tortafen.inbox.ws

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Web socket to the inbox. The server sends JSON text messages; one holding "unread" gives the
 * number of unread messages, which goes to [onUnreadCount].
 */
class InboxSocket(private val url: String, private val onUnreadCount: (Int) -> Unit) : WebSocketListener() {

    enum class State { CONNECTING, OPEN, CLOSED }

    @Volatile
    var currentState = State.CLOSED
        private set

    private var webSocket: WebSocket? = null

    fun connect() {
        currentState = State.CONNECTING
        webSocket = client.newWebSocket(Request.Builder().url(url).build(), this)
    }

    fun close() {
        webSocket?.close(1000, null)
        webSocket = null
        currentState = State.CLOSED
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        currentState = State.OPEN
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val message = runCatching { JSONObject(text) }.getOrNull() ?: return
        if (message.has("unread")) onUnreadCount(message.optInt("unread"))
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // Answers the server's close with a normal close (1000) so that the closing handshake can
        // finish.
        webSocket.close(1000, null)
        currentState = State.CLOSED
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        currentState = State.CLOSED
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        Log.w(TAG, "Inbox socket failed: ${t.localizedMessage}")
        currentState = State.CLOSED
    }

    companion object {
        private const val TAG = "InboxSocket"
        /**
         * One client is shared by every instance and created on the first connect.
         */
        private val client by lazy { OkHttpClient() }
    }
}
