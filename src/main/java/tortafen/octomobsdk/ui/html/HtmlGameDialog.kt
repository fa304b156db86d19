/*
 * Shows the HTML game from PrefGame.htmlGameUrl in a dialog with a transparent window background,
 * wiring its web view to callback clients, and hides the system bars 5 seconds after the view is
 * created.
 */
package tortafen.octomobsdk.ui.html

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.tortafen.sdk.R
import com.tortafen.sdk.databinding.DialogHtmlGameBinding
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.extensions.ViewGroupUtils
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.ui.BaseDialog
import tortafen.octomobsdk.ui.BackHandlerDialog

class HtmlGameDialog : BaseDialog() {

    /**
     * Non-null only between onCreateView and onDestroyView; the !! uses below rely on that window.
     */
    internal var binding: DialogHtmlGameBinding? = null
    @JvmField
    var htmlCallBack: TortaFen.TortaFenHTMLCallBack? = null

    override fun getTheme(): Int {
        return R.style.GameDialogTheme
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        BackHandlerDialog(this, requireContext(), R.style.GameDialogTheme)
        // Only this GameExitDialog is returned, so it is the dialog the fragment shows.
        return GameExitDialog(this, requireActivity(), R.style.GameDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DialogHtmlGameBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)

        with(binding!!) {

            omwv.owner = this@HtmlGameDialog

            omwv.reInit()

            omwv.webViewClient = CallbackWebViewClient(this@HtmlGameDialog)

            omwv.setWebChromeClient(CallbackChromeClient(this@HtmlGameDialog))

            // Throws if no game URL is saved, before loadUrl runs.
            val url = PrefGame.htmlGameUrl!!

            omwv.loadUrl(url)

        }

        scheduleSystemUiHide()
    }

    /**
     * Each call posts a separate hide 5000 ms later; earlier posts are not cancelled.
     */
    fun scheduleSystemUiHide() {
        val handler = Handler()
        val delay = 5000L

        handler.postDelayed({ hideDialogSystemUi(this) }, delay)
    }

    companion object {

        /**
         * Does nothing if the dialog has no view by then or its root is not a ViewGroup.
         */
        private fun hideDialogSystemUi(htmlGameDialog: HtmlGameDialog) {
            val rootView = htmlGameDialog.view
            (rootView as? ViewGroup)?.let { ViewGroupUtils.hideSystemUi(it) }
        }
    }
}
