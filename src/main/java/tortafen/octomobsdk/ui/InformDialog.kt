/*
 * Native dialog with an optional icon and title, a text, and Cancel and confirm buttons whose
 * labels come from LocalizationHelper. The caller sets the plain fields and the callbacks, through
 * DialogFactory or newInstance, before the view is created; onViewCreated reads them once to fill
 * the layout. Both buttons run their callback and then dismiss, unless autoDismiss is false.
 * onCancel also runs when the dialog is cancelled by back or by a touch outside, which happens
 * only if cancelableDialog is true.
 */
package tortafen.octomobsdk.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.tortafen.sdk.R
import tortafen.common.extensions.setVisibleOrGone
import tortafen.octomobsdk.extensions.LocalizationHelper

/**
 * Native title/text dialog with a decline and an accept button.
 */
class InformDialog : BaseDialog() {

    /**
     * type and iconRes use separate constants, even though WARNING and ERROR_ICON have the same
     * value.
     */
    companion object {
        const val DEFAULT_TYPE = 0
        const val WARNING = 1
        /** iconRes value that shows the error icon. */
        const val ERROR_ICON = 1
    }

    /**
     * Plain fields rather than fragment arguments; they have to be set before onViewCreated, which
     * is the only place that reads them.
     */
    var type = DEFAULT_TYPE
    var title = ""
    var text = ""
    var iconRes = 0
    var autoDismiss = true
    var cancelableDialog = true

    var onConfirm: (() -> Unit)? = null
    var onCancel: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_inform, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Controls whether back or a touch outside can close the dialog and trigger onCancel.
        isCancelable = cancelableDialog
        view.findViewById<ImageView>(R.id.ivIcon).apply {
            // iconRes 1 is replaced by the error drawable, 0 hides the icon, and any other value
            // is used as a drawable resource id.
            val icon = if (iconRes == ERROR_ICON) R.drawable.ic_error else iconRes
            setVisibleOrGone(icon != 0)
            if (icon != 0) setImageResource(icon)
        }
        view.findViewById<TextView>(R.id.tvTitle).apply {
            // Inside apply, text is the TextView's own property, while title is the dialog's
            // field; an empty title hides the view.
            text = title
            setVisibleOrGone(title.isNotEmpty())
        }
        view.findViewById<TextView>(R.id.tvText).text = text
        view.findViewById<Button>(R.id.btCancel).apply {
            text = LocalizationHelper.localize("Cancel")
            setOnClickListener { onButton(onCancel) }
        }
        view.findViewById<Button>(R.id.btConfirm).apply {
            // Only the WARNING type labels the confirm button "Install"; every other type uses
            // "OK".
            text = LocalizationHelper.localize(if (type == WARNING) "Install" else "OK")
            setOnClickListener { onButton(onConfirm) }
        }
    }

    /**
     * The callback runs before the dismiss; with autoDismiss false the dialog stays open and the
     * callback has to close it.
     */
    private fun onButton(callback: (() -> Unit)?) {
        callback?.invoke()
        if (autoDismiss) dismissSafely()
    }

    /**
     * Back and outside touches reach onCancel through this override; the Cancel button calls
     * onCancel directly through onButton.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCancel?.invoke()
    }
}

object DialogFactory {
    /**
     * Sets only type, title and text; every other field keeps its default.
     */
    fun create(type: Int, title: String, text: String) = InformDialog().apply {
        this.type = type
        this.title = title
        this.text = text
    }
}

/**
 * Builds a DEFAULT_TYPE dialog, so the confirm button reads "OK".
 */
fun InformDialog.Companion.newInstance(title: String, text: String) = DialogFactory.create(InformDialog.DEFAULT_TYPE, title, text)
