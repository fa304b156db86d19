/*
 * Creates a 1×1, non-focusable activity that stores itself in a static field and passes itself to
 * a hook. On API 26 and above, the window is made an application overlay.
 */
package tortafen.octomobsdk

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity

class KludgeActivity : FragmentActivity() {

    companion object {
        var kludgeActivity: KludgeActivity? = null
        /**
         * Must be set before the activity is created, or the hook is skipped.
         */
        var onCreate: ((KludgeActivity) -> Unit)? = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Shrinks the window to 1 pixel by 1 pixel once it is attached.
        window.setLayout(1, 1)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        kludgeActivity = this
        // The hook runs before the window attributes below are changed.
        onCreate?.invoke(this)

        val wl = window.attributes

        if (Build.VERSION.SDK_INT >= 26) {
            wl.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }
        // OR keeps any flags that were already set.
        wl.flags = wl.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    }



}
