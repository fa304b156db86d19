/*
 * Asks the user to confirm logging into an account that has progress, warning that the guest
 * account will be lost, and reports the answer through retDelete: true on confirm and false on
 * cancel. If adding the dialog throws IllegalStateException, retDelete is never called.
 */
package tortafen.common.network

import androidx.fragment.app.FragmentActivity
import tortafen.octomobsdk.extensions.LocalizationHelper
import tortafen.octomobsdk.ui.DialogFactory
import tortafen.octomobsdk.ui.InformDialog

fun FragmentActivity.showLoginProgressWarning(retDelete: (Boolean) -> Unit) {
    try {
        val dialog = DialogFactory.create(InformDialog.DEFAULT_TYPE, "", LocalizationHelper.localize("You're trying to log into account with progress. This will cause lose access to the guest account, which may also have progress. Are you sure?"))
        dialog.onCancel = { onDecline(retDelete) }
        dialog.onConfirm = { onConfirm(retDelete) }
        val ft = supportFragmentManager.beginTransaction()
        ft.add(dialog, "Inform")
        // Commits even when the activity has already saved its state, where a plain commit would
        // throw.
        ft.commitAllowingStateLoss()
    } catch (e: IllegalStateException) {
        // The dialog is not shown if the activity can no longer take fragments
    }
}

private fun onConfirm(retDelete: (Boolean) -> Unit) {
    retDelete(true)
}

private fun onDecline(retDelete: (Boolean) -> Unit) {
    retDelete(false)
}
