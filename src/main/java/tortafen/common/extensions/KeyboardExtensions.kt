/*
 * Detects a soft keyboard by comparing the content view's height with the window's visible display
 * frame.
 */
@file:JvmName("KeyboardExtensions")

package tortafen.common.extensions

import android.app.Activity
import android.graphics.Rect
import android.util.TypedValue
import android.view.View

const val contentId = android.R.id.content

fun Activity.isKeyboardVisible(): Boolean {
    val visibleFrame = Rect()

    val parent = findViewById<View>(contentId)
    parent.getWindowVisibleDisplayFrame(visibleFrame)

    val screenHeight = findViewById<View>(contentId).height
    val keypadHeight = screenHeight - visibleFrame.height()

    // For example, a 2000 px view with a 1200 px visible frame leaves 800 px covered, which is
    // above 50 dp (150 px at density 3), so it counts as visible.
    return keypadHeight > Math.round(
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics)
    )
}
