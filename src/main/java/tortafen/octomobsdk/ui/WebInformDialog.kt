/*
 * Shows the page at url in a dialog, either full screen with only a web view or in a normal layout
 * with a web view and a continue button. isFullScreen picks the theme in getTheme and onCreate and
 * the layout in onCreateView, so it must be set before the dialog is created. One of the two
 * bindings is filled while the view exists. onViewCreated then loads url into that layout's web
 * view and wires the button, whose click runs continueCallback and dismisses the dialog.
 */
package tortafen.octomobsdk.ui

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import androidx.fragment.app.DialogFragment
import androidx.viewbinding.ViewBindings
import com.tortafen.sdk.R
import com.tortafen.sdk.databinding.ActionDialogBinding
import com.tortafen.sdk.databinding.FullScreenInformBinding
import tortafen.common.extensions.setVisibleOrGone
import tortafen.octomobsdk.extensions.LocalizationHelper
import tortafen.octomobsdk.shared.PrefSupport
import tortafen.octomobsdk.ui.views.InformWebView

class WebInformDialog : BaseDialog(
) {

    /**
     * Filled only by the normal layout; null in full-screen mode and after onDestroyView.
     */
    private var contentBinding: ActionDialogBinding? = null
    /**
     * Filled only by the full-screen layout; null otherwise.
     */
    private var fullScreenBinding: FullScreenInformBinding? = null
    /**
     * Runs on a continue click just before dismissal; the full-screen layout has no button, so it
     * never fires there.
     */
    var continueCallback: (() -> Unit)? = null

    private val dismissOnContinue: Boolean = true
    private val titleDelegate = ArgumentProperty<String?>()
    private val urlDelegate = ArgumentProperty<String>()
    private val fullScreenDelegate = ArgumentProperty<Boolean>()
    private val blockedDelegate = ArgumentProperty<Boolean>()

    var title: String? by titleDelegate
    var url: String by urlDelegate
    var isFullScreen: Boolean by fullScreenDelegate
    var isBlocked: Boolean by blockedDelegate

    override fun getTheme(): Int {
        return if (isFullScreen)
            R.style.GameDialogTheme
        else
            super.getTheme()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Non-full-screen dialogs switch to the platform dialog theme here, before onCreateDialog
        // reads theme.
        if (!isFullScreen)
            setStyle(
                DialogFragment.STYLE_NORMAL, android.R.style.Theme_Dialog
            )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        ConfirmExitDialog(this, requireContext(), theme)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        if (isFullScreen) {
            val view = inflater.inflate(R.layout.dialog_wv_inform_fs, container, false)
            val webView = ViewBindings.findChildViewById<InformWebView>(view, R.id.wvContent)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(R.id.wvContent)
                )
            fullScreenBinding = FullScreenInformBinding(view as RelativeLayout, webView)

            return fullScreenBinding!!.root
        } else {
            val view = inflater.inflate(R.layout.dialog_wv_inform, container, false)
            // Id of the view being looked up, reported if it is missing
            var missingId = R.id.btContinue
            // missingId moves to the web view only after the button is found, so the exception
            // names the first absent view: no button reports btContinue, and a button without a
            // web view reports wvContent.
            val button = ViewBindings.findChildViewById<Button>(view, missingId)
            if (button != null) {
                missingId = R.id.wvContent
                val webView = ViewBindings.findChildViewById<InformWebView>(view, missingId)
                if (webView != null) {
                    contentBinding = ActionDialogBinding(view as RelativeLayout, button, webView)
                    return contentBinding!!.root
                }
            }
            throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(missingId)
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Both bindings are dropped so the fragment holds no views once its view is destroyed.
        contentBinding = null
        fullScreenBinding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        bindContent()
        setupClicks()
    }

    private fun setupClicks() {
        contentBinding?.apply {
            btContinue?.setOnClickListener {
                onContinueClick(it)
            }
        }
    }

    private fun bindContent() {
        // Only the binding for the current mode is set, so the other branch yields null and the
        // web view steps below are then skipped.
        val webView = if (isFullScreen) {
            fullScreenBinding?.wvContent
        } else {
            contentBinding?.wvContent

        }

        val button = contentBinding?.btContinue

        // The button shows only when PrefSupport.showProceedButton is true and is gone otherwise.
        if (button != null)
            button.setVisibleOrGone(PrefSupport.showProceedButton)

        contentBinding?.btContinue?.text = LocalizationHelper.localize("Continue")

        Log.wtf(logTag, "URL=" + url)

        webView?.owner = this
        webView?.configure()
        webView?.loadUrl(url)
    }

    private fun onContinueClick(v: View) {
        continueCallback?.invoke()

        // dismissOnContinue is fixed to true, so each click dismisses the dialog after the
        // callback.
        if (dismissOnContinue)
            dismissSafely()
    }

    companion object
}
