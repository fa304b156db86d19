/*
 * Shared base for the SDK's dialog fragments: it applies the SDK dialog theme with no title,
 * forwards each dismissal to an optional callback, and gives subclasses a dismiss that logs
 * instead of throwing.
 */
package tortafen.octomobsdk.ui

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.DialogFragment
import com.tortafen.sdk.R
import tortafen.octomobsdk.extensions.showErrorDialog

/**
 * Base of the SDK's dialogs. onDismiss runs on every dismissal.
 */
abstract class BaseDialog : DialogFragment() {

    /**
     * For example, "TortaFen.InformDialog" for an InformDialog.
     */
    open val logTag: String
        get() = "TortaFen." + javaClass.simpleName

    var onDismiss: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.SdkDialogTheme)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss?.invoke()
    }

    /**
     * dismissAllowingStateLoss can still throw IllegalStateException, for example when the
     * fragment is not attached; the error is logged and the dialog is left as it is.
     */
    fun dismissSafely() {
        try {
            dismissAllowingStateLoss()
        } catch (e: IllegalStateException) {
            Log.e(logTag, "Dialog can not be dismissed: ${e.message}")
        }
    }

    /**
     * Back handling closes the dialog by default; subclasses override it to do something else on
     * back.
     */
    open fun handleBack() = dismissSafely()

    fun showErrorDialog(message: String) = activity.showErrorDialog(Exception(message), -2)
}
