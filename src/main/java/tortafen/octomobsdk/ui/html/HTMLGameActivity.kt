/*
 * Hosts the HTML game in a web view loaded from PrefGame.htmlGameUrl and keeps the action bar and
 * system bars out of the way. One Handler runs the hide tasks: onPostCreate, onResume and
 * touch-downs passed to handleTouch schedule hiding the action bar, which then schedules hiding
 * the status and navigation bars. Back asks for confirmation, and confirming ends the process.
 */
package tortafen.octomobsdk.ui.html

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.tortafen.sdk.databinding.ActivityHtmlBinding
import tortafen.octomobsdk.extensions.LocalizationHelper
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.ui.InformDialog
import tortafen.octomobsdk.ui.newInstance

class HTMLGameActivity : AppCompatActivity() {

    /**
     * All hide and show tasks are posted here, so they can be cancelled with removeCallbacks.
     */
    private val handler = Handler()

    companion object {

        // Immersive sticky mode: the bars stay hidden and reappear only briefly after a swipe from
        // the screen edge.
        fun hideSystemUi(activity: HTMLGameActivity) {
            activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LOW_PROFILE
                    or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) // hide nav bar
        }

        /**
         * Restarts the delayed hiding of the ActionBar on touch down
         * and performs a click on touch up.
         */
        fun handleTouch(activity: HTMLGameActivity, view: View, event: MotionEvent): Boolean {
            // Returning false leaves the event unconsumed, so the view still handles it; each
            // touch-down pushes the action bar hide back to 1000 ms after that touch.
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    // Calling the onClick event for accessibility
                    view.performClick()
                }
                MotionEvent.ACTION_DOWN -> {

                    activity.handler.removeCallbacks(activity.hideActionBarTask)
                    activity.handler.postDelayed(activity.hideActionBarTask, 1000)
                }
            }

            return false
        }

        // Ends the whole process with status 0 rather than only finishing the activity.
        fun exitGame() {
            System.runFinalization()
            System.exit(0)
        }

        fun showActionBar(activity: HTMLGameActivity) {
            activity.supportActionBar?.show()
        }

        // Cancels any pending show, then hides the system bars 300 ms later.
        fun hideActionBar(activity: HTMLGameActivity) {
            activity.supportActionBar?.hide()
            activity.handler.removeCallbacks(activity.showActionBarTask)
            activity.handler.postDelayed(activity.hideSystemUiTask, 300)
        }

        private fun noOp() {
            /* no op */
        }
    }

    private val hideSystemUiTask = Runnable { hideSystemUi(this) }
    private val hideActionBarTask: Runnable = Runnable { hideActionBar(this) }
    @SuppressLint("ClickableViewAccessibility")
    private val onTouchListener: View.OnTouchListener = View.OnTouchListener { view, event -> handleTouch(this, view, event) }
    private val showActionBarTask: Runnable = Runnable { showActionBar(this) }

    private lateinit var binding: ActivityHtmlBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityHtmlBinding.inflate(layoutInflater)

        setContentView(binding.root)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Clients and owner are set before reInit and loadUrl; with no saved URL nothing is
        // loaded.
        binding.omwv.webViewClient = HtmlGameViewClient(this)
        binding.omwv.webChromeClient = HtmlGameChromeClient(this)
        binding.omwv.owner = this

        binding.omwv.reInit()

        PrefGame.htmlGameUrl?.let { binding.omwv.loadUrl(it) }
    }

    /**
     * If adding the dialog throws IllegalStateException, the default back action runs instead.
     */
    override fun onBackPressed() {
        try {

            InformDialog.newInstance(
                LocalizationHelper.localize("Quit game"),
                LocalizationHelper.localize("Are you sure you want to quit the game?")
            ).apply {
                onCancel = { noOp() }
                onConfirm = { exitGame() }
            }.also {
                supportFragmentManager.beginTransaction().add(it, "Inform").commitAllowingStateLoss()
            }

        } catch (e: IllegalStateException) {
            super.onBackPressed()
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Removing before posting keeps a single pending hide, so repeated calls restart the 100
        // ms countdown instead of stacking.
        handler.removeCallbacks(hideActionBarTask)
        handler.postDelayed(hideActionBarTask, 100)
    }

    override fun onResume() {
        super.onResume()

        // Each return to the foreground hides the action bar again 100 ms later.
        handler.removeCallbacks(hideActionBarTask)
        handler.postDelayed(hideActionBarTask, 100)
    }
}
