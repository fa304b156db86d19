/*
 * Frees EventsHelper's snackbar slot when a snackbar is dismissed, then asks EventsHelper to show
 * the next message; postRefreshSnackbar passes the shared TortaFen instance.
 */
package tortafen.octomobsdk.events

import com.google.android.material.snackbar.Snackbar
import tortafen.octomobsdk.TortaFen

/** Clears the shown snackbar's state once it is gone and shows the next queued message. */
class SnackbarCallback(private val snackbar: Snackbar, private val tortaFen: TortaFen) : Snackbar.Callback() {
    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
        synchronized(EventsHelper.lock) {
            // An identity check: if a newer snackbar has taken the slot, its state is kept and
            // only the dismissing flag is reset.
            if (EventsHelper.currentSnackbar === snackbar) {
                EventsHelper.currentSnackbar = null
                EventsHelper.currentMessage = null
                EventsHelper.currentAnchor = null
            }
            EventsHelper.dismissing = false
        }
        EventsHelper.showNextSnackbar(tortaFen)
    }
}

fun postRefreshSnackbar() = EventsHelper.postRefreshSnackbar(TortaFen.getInstance())
