/*
 * Formats event log lines and shows queued debug messages one at a time as indefinite snackbars.
 * Each snackbar is anchored to the topmost visible dialog or fragment view, or else the activity
 * content view. Messages wait in pendingMessages, and showNextSnackbar takes the head only while
 * no snackbar is current. dismissCurrentSnackbar puts the shown message back at the front when the
 * anchor has changed. The shared fields are read and written under lock, and the post methods
 * first move the work onto the UI thread.
 */
package tortafen.octomobsdk.events

import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.material.R
import com.google.android.material.snackbar.Snackbar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import tortafen.octomobsdk.TortaFen

object EventsHelper {

    /**
     * SimpleDateFormat keeps mutable state, so formatEventLog synchronizes on it.
     */
    val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
    val lock = Any()
    val pendingMessages = ArrayList<String>()
    var currentSnackbar: Snackbar? = null
    var currentMessage: String? = null
    var currentAnchor: View? = null
    /**
     * Once set, it stops further dismiss calls from re-queuing the current message again.
     */
    var dismissing = false

    fun formatEventLog(eventName: String, data: Any?, createdAtMs: Long): String {
        val time = synchronized(timeFormat) {
            timeFormat.format(Date(createdAtMs))
        }
        return if (data == null) {
            "$time | Event sent: $eventName"
        } else {
            "$time | Event sent: $eventName, data: $data"
        }
    }

    fun enqueueDebugMessage(tortaFen: TortaFen, message: String) {
        synchronized(lock) {
            pendingMessages.add(message)
        }
        // Dismissing first lets a changed anchor re-queue the shown message ahead of the one just
        // added.
        dismissCurrentSnackbar(tortaFen)
        showNextSnackbar(tortaFen)
    }

    fun refreshDebugSnackbar(tortaFen: TortaFen) {
        dismissCurrentSnackbar(tortaFen)
        showNextSnackbar(tortaFen)
    }

    fun showNextSnackbar(tortaFen: TortaFen) {
        var message: String?
        synchronized(lock) {
            // Only one snackbar is shown at a time, and the queue is left untouched until it goes.
            if (currentSnackbar != null) {
                return
            }
            message = if (pendingMessages.isEmpty()) null else pendingMessages.removeAt(0)
        }
        if (message == null) {
            return
        }
        val anchorView = findAnchorView(tortaFen)
        // The message has already been taken off the queue, so it is lost when no anchor exists.
        if (anchorView == null) {
            Log.d("EventsHelper", "Skip debug snackbar: no anchor view")
            return
        }
        val snackbar = Snackbar.make(anchorView, message, Snackbar.LENGTH_INDEFINITE)
        val textView = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
        if (textView != null) {
            // Lets long messages wrap over up to 10 lines instead of a single line.
            textView.isSingleLine = false
            textView.maxLines = 10
        }
        snackbar.setAction("Close") { dismissSnackbar(snackbar, it) }
        snackbar.addCallback(SnackbarCallback(snackbar, tortaFen))
        synchronized(lock) {
            currentSnackbar = snackbar
            currentMessage = message
            currentAnchor = anchorView
        }
        snackbar.show()
    }

    // When the anchor view has changed, the shown message is re-queued and the snackbar dismissed
    fun dismissCurrentSnackbar(tortaFen: TortaFen) {
        val anchorView = findAnchorView(tortaFen) ?: return
        var snackbar: Snackbar? = null
        synchronized(lock) {
            snackbar = currentSnackbar ?: return
            if (dismissing) {
                return
            }
            // With the same anchor, the snackbar stays and nothing is re-queued.
            if (currentAnchor === anchorView) {
                return
            }
            // Inserted at index 0 so it is shown again on the new anchor before older pending
            // messages.
            currentMessage?.let { pendingMessages.add(0, it) }
            dismissing = true
        }
        // The dismiss call is made outside the lock.
        snackbar?.dismiss()
    }

    fun dismissSnackbar(snackbar: Snackbar, view: View) {
        snackbar.dismiss()
    }

    fun findAnchorView(tortaFen: TortaFen): View? {
        val activity = tortaFen.activity
        val fm = activity.supportFragmentManager
        val fragments = fm.fragments
        // Iterates from the last fragment backwards, so the latest added visible fragment wins. A
        // dialog fragment's window decor view is used before the fragment's own view.
        for (i in fragments.indices.reversed()) {
            val fragment = fragments[i]
            if (!fragment.isAdded || fragment.isHidden || !fragment.isVisible) {
                continue
            }
            val dialogFragment = fragment as? DialogFragment
            val dialog = dialogFragment?.dialog
            val window = dialog?.window
            val windowView = window?.decorView
            if (windowView != null) {
                return windowView
            }
            val view = fragment.view
            if (view != null) {
                return view
            }
        }
        // Used when no visible fragment supplies a view.
        return activity.findViewById<View>(android.R.id.content)
    }

    fun postRefreshSnackbar(tortaFen: TortaFen) {
        // Any throwable from reaching the activity or posting is ignored here, while
        // postEnqueueMessage logs it.
        try {
            tortaFen.activity.runOnUiThread {
                refreshDebugSnackbar(tortaFen)
            }
        } catch (_: Throwable) {
        }
    }

    fun postEnqueueMessage(tortaFen: TortaFen, message: String) {
        try {
            tortaFen.activity.runOnUiThread {
                enqueueDebugMessage(tortaFen, message)
            }
        } catch (e: Throwable) {
            Log.e("EventsHelper", "Failed to show debug snackbar: ${e.localizedMessage}")
        }
    }
}
