/*
 * Reports whether the soft keyboard is shown in an activity to a callback: once at construction,
 * then through a layout listener built around this observer and attached to the content view,
 * which is detached when the activity pauses and attached again when it resumes.
 */
package tortafen.common

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import tortafen.common.extensions.contentId
import tortafen.common.extensions.isKeyboardVisible

class KeyboardVisibilityObserver(@JvmField val activity: FragmentActivity, @JvmField val callback: (Boolean) -> Unit) : LifecycleObserver {

    private val layoutListener = KeyboardVisibilityListener(this)

    init {
        callback(activity.isKeyboardVisible())
        activity.lifecycle.addObserver(this)
        activity.findViewById<View>(contentId).viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onLifecycleResume() {
        // Attached again after a pause; removed first, so the listener added in init is not doubled.
        val observer = activity.findViewById<View>(contentId).viewTreeObserver
        observer.removeOnGlobalLayoutListener(layoutListener)
        observer.addOnGlobalLayoutListener(layoutListener)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onLifecyclePause() {
        // Removal only matches because the same listener instance added in init is passed here.
        activity.findViewById<View>(contentId).viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }
}
