/*
 * Shows a server picker as a dialog around a ServerWebView and reports the chosen server id back
 * to the caller. onCreateView inflates the layout and builds the binding by hand. onViewCreated
 * gives the web view this dialog as its owner and, only when a session key is stored, loads the
 * server page and wires its selection callback. A selection calls serverListener and then
 * dismisses the dialog, so serverListener must be assigned before the user picks a server.
 */
package tortafen.octomobsdk.ui.server

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.viewbinding.ViewBindings
import com.tortafen.sdk.R
import com.tortafen.sdk.databinding.DialogServerBinding
import tortafen.octomobsdk.shared.PrefSession
import tortafen.octomobsdk.ui.BaseDialog

class ServerDialog() : BaseDialog() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so the non-null assertions below hold only
     * while the view exists.
     */
    private var binding: DialogServerBinding? = null
    /**
     * Not initialised here; a selection arriving before the caller assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var serverListener : (Int) -> Unit

    private fun dispatchServerSelected(id: Int) {
        serverListener.invoke(id)
        this.dismissSafely()
    }

    fun setupServerListener(){
        binding!!.wv.onServerSelected = {
            dispatchServerSelected(it)
        }
    }

    override
    fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_server, container, false)
        // Holds the id being checked so the error names the missing view: no pb reports pb, and pb
        // present but no wv reports wv.
        var id = R.id.pb
        if (ViewBindings.findChildViewById<ProgressBar>(view, id) != null) {
            id = R.id.wv
            val webView = ViewBindings.findChildViewById<ServerWebView>(view, id)
            if (webView != null) {
                // The layout root must be a RelativeLayout, or this cast throws.
                val root = view as RelativeLayout
                binding = DialogServerBinding(root, webView)
                return root
            }
        }
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding =null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Make dialog background transparent
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)

        binding!!.wv.owner = this
        // With a null or blank session key nothing loads and no callback is wired, so the dialog
        // stays empty.
        if (!PrefSession.gameSessionKey.isNullOrBlank()) {
            binding!!.wv.loadServerWindow()
            setupServerListener()
        }
    }
}
