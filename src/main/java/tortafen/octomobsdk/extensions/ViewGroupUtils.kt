package tortafen.octomobsdk.extensions

import android.view.View
import android.view.ViewGroup

object ViewGroupUtils {
    @Suppress("DEPRECATION")
    fun hideSystemUi(viewGroup: ViewGroup) {
        viewGroup.systemUiVisibility = (View.SYSTEM_UI_FLAG_LOW_PROFILE
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }
}

/**
 * Drops the views still drawn while they animate out after their removal; the children stay.
 */
fun ViewGroup.clearViews() {
    clearDisappearingChildren()
}
