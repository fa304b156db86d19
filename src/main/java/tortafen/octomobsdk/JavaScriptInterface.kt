/*
 * Bridges calls from a page's JavaScript to the SDK. Each exposed method logs its call and then
 * either closes or skips the dialog held in parent, or forwards to the shared TortaFen.instance
 * for analytics, auth, payment, server choice, menus or restart. Closing depends on the runtime
 * type of parent, so a parent that is null or not a dialog makes those calls do nothing.
 */
package tortafen.octomobsdk

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.fragment.app.DialogFragment
import tortafen.octomobsdk.network.request.billing.BillingTransitData
import tortafen.octomobsdk.ui.BaseDialog
import tortafen.octomobsdk.ui.WebInformDialog
import org.json.JSONObject

/**
 * parent is typed Any so one interface can serve dialogs and other owners alike.
 */
class JavaScriptInterface(val parent: Any? = null) {

    /**
     * BaseDialog is checked before DialogFragment, so a dialog that matches both is closed with
     * dismissSafely.
     */
    private fun closeCurrentDialog() {
        if (parent is BaseDialog)
            parent.dismissSafely()
        else if (parent is DialogFragment)
            parent.dismissAllowingStateLoss()
    }

    private fun skipCurrentDialog() {
        // A WebInformDialog runs its continue callback before closing. Other dialogs just close.
        if (parent is WebInformDialog) {
            parent.continueCallback?.invoke()
            parent.dismissSafely()
        } else if (parent is BaseDialog)
            parent.dismissSafely()
        else if (parent is DialogFragment)
            parent.dismissAllowingStateLoss()
    }

    @JavascriptInterface
    fun onClosePopup(popupName: String) {
        Log.d("TortaFen", "onClosePopup popupName=$popupName")
        closeCurrentDialog()
    }

    @JavascriptInterface
    fun onGameEntrance(nickname: String) {
        Log.d("TortaFen", "onGameEntrance nickname=$nickname")
        TortaFen.instance.analytic?.pubEvent("game.entrance", nickname)
    }

    @JavascriptInterface
    fun onGameLevelUp(level: Int) {
        Log.d("TortaFen", "onGameLevelUp level=$level")
        TortaFen.instance.analytic?.pubEvent("game.levelUp", level)
    }

    @JavascriptInterface
    fun openAuthWindow() {
        Log.d("TortaFen", "openAuthWindow")
        TortaFen.instance._auth.auth()
    }

    @JavascriptInterface
    fun pasteToClipboard(label: String, text: String) {
        // The log line includes the full copied text.
        Log.d("TortaFen", "pasteToClipboard $text")
        // The application's clipboard, so pages of every owner (dialog, activity or none) can copy.
        val clipboard = TortaFen.instance.application.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        clipboard.setPrimaryClip(clip)
    }

    @JavascriptInterface
    fun reloadGame() {
        Log.d("TortaFen", "reloadGame")
        // The dialog is closed before the restart is requested.
        closeCurrentDialog()
        TortaFen.instance.restartActivity()
    }

    @JavascriptInterface
    fun showActionsMenu() {
        Log.d("TortaFen", "showActionsMenu")
        TortaFen.instance.showActionsMenu()
    }

    @JavascriptInterface
    fun showRechargePopup(
        sku: String? = null,
        transit: String? = null
    ) {
        Log.d("TortaFen", "showRechargePopup 1 sku=$sku transit=${transit}")
        val transitObj =
            if (transit != null)
                // A transit string that is not valid JSON makes the JSONObject constructor throw
                // JSONException, so pay is not called.
                BillingTransitData(JSONObject(transit))
            else
                null
        Log.d("TortaFen", "showRechargePopup 2 sku=$sku transit=${transitObj}")
        // sku and transitObj may each be null here. A missing transit argument is passed on as
        // null.
        TortaFen.instance._pay.pay(sku, transitObj)
    }

    @JavascriptInterface
    fun showServerChoosePopup() {
        Log.d("TortaFen", "showServerChoosePopup")
        TortaFen.instance._server.changeServer()
    }

    @JavascriptInterface
    fun showSupportMenu() {
        Log.d("TortaFen", "showSupportMenu")
        TortaFen.instance.showSupportMenu()
    }

    @JavascriptInterface
    fun skipWindow() {
        Log.d("TortaFen", "skipWindow")
        skipCurrentDialog()
    }
}
