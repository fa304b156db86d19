/*
 * Registers a KeyboardVisibilityObserver on a plain activity and pauses and resumes it. It then
 * fakes the keyboard by laying the content out 10,000 px taller than its frame and firing a global
 * layout; the callback must report false, then true.
 */
package tortafen.common

import android.view.View
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import testsupport.SdkTest

class KeyboardVisibilityObserverTest : SdkTest() {
    @Test
    fun keyboardShownAfterAPauseAndResumeIsReported() {
        val screen = launch(FragmentActivity::class.java)
        val seen = mutableListOf<Boolean>()
        KeyboardVisibilityObserver(screen.get()) { seen += it }
        screen.pause().resume()
        // The keyboard covers the lower part: the content reaches far below the visible frame.
        val content = screen.get().findViewById<View>(android.R.id.content)
        content.layout(0, 0, content.width, content.height + 10_000)
        content.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(listOf(false, true), seen)
    }
}
