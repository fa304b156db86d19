/*
 * Extension helpers that show the SDK's dialogs and Custom Tabs on top of a host activity. Nearly
 * every show function first brings the main activity to front, builds a dialog fragment, attaches
 * callbacks, and adds it under a fixed tag with commitAllowingStateLoss, dropping it if the
 * transaction throws IllegalStateException. The tags are shared state: quit, logout and error
 * dialogs all use "Inform", and dismissAllDialogs finds fragments only by the tags "Auth", "Pay",
 * "Server", "Actions" and "Inform". Fragments tagged "PayLoad", "PrePay" or "Inbox" are therefore
 * left open. With a null receiver, the nullable-receiver functions build the dialog but add
 * nothing.
 */
package tortafen.octomobsdk.extensions

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.FragmentActivity
import kotlin.system.exitProcess
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.bringMainActivityToFront
import tortafen.octomobsdk.exceptions.TortaFenException
import tortafen.octomobsdk.network.request.billing.BillingTransitData
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.shared.PrefSession
import tortafen.octomobsdk.ui.DialogFactory
import tortafen.octomobsdk.ui.InformDialog
import tortafen.octomobsdk.ui.WebInformDialog
import tortafen.octomobsdk.ui.actions_menu.ActionsMenuDialog
import tortafen.octomobsdk.ui.auth.AuthFragment
import tortafen.octomobsdk.ui.pay.PayDialogFragment
import tortafen.octomobsdk.ui.pay.PayLoadFragment
import tortafen.octomobsdk.ui.server.ServerDialog

/**
 * Opens the URL in a Custom Tab whose toolbar uses PrefGame.bgColor, which Color.parseColor must
 * be able to parse. A non-null percentHeightScreen opens a resizable partial-height tab instead of
 * a full-screen one.
 */
internal fun Context.openCustomTab(url: String, percentHeightScreen: Int? = null) {
    val colorSchemeParams = CustomTabColorSchemeParams.Builder()
        .setToolbarColor(Color.parseColor(PrefGame.bgColor))
        .build()

    val builder = CustomTabsIntent.Builder()
        .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
        .setShowTitle(false)
        .setDefaultColorSchemeParams(colorSchemeParams)
        .setInstantAppsEnabled(true)

    if (percentHeightScreen != null) {
        val height = resources.displayMetrics.heightPixels
        // Multiplying before dividing keeps integer precision: 50 percent of a 2000 px screen
        // gives 50 * 2000 / 100 = 1000 px.
        builder.setInitialActivityHeightPx(percentHeightScreen * height / 100, CustomTabsIntent.ACTIVITY_HEIGHT_ADJUSTABLE)
        val intent = builder.build().intent.also { it.data = Uri.parse(url) }

        // Partial-height tabs are launched for a result from the Activity found behind this
        // context, falling back to plain startActivity when the wrapper chain holds no Activity.
        this.findActivity()?.apply {
            startActivityForResult(intent, 19630)
        } ?: startActivity(intent)
        return
    }
    builder.build().launchUrl(this, Uri.parse(url))
}

/**
 * Unwraps ContextWrapper layers recursively through baseContext until an Activity appears,
 * returning null for any other context.
 */
private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext?.findActivity()
    else -> null
}

private fun (() -> Unit)?.invokeIfNotNull() {
    this?.invoke()
}

/**
 * No-op used as a function reference where a dialog callback must do nothing.
 */
fun doNothing() {}
/**
 * Stops the SDK instance's current pay process; the pre-pay dialog calls this when it is
 * dismissed.
 */
fun stopPayProcess() { TortaFen.getInstance()._pay.stopProcess() }

fun FragmentActivity?.showQuitDialog() {
    TortaFen.getInstance().bringMainActivityToFront()
    try {
        val dialog = DialogFactory.create(
            InformDialog.DEFAULT_TYPE,
            LocalizationHelper.localize("Quit game"),
            LocalizationHelper.localize("Are you sure you want to quit the game?")
        ).apply {
            onCancel = ::doNothing
            // Inside apply, this is the dialog, so the labelled this refers to the activity
            // receiver that exitApp will finish.
            onConfirm = { exitApp(this@showQuitDialog) }
        }
        // A null activity short-circuits the chain, so no dialog appears and no callback can ever
        // fire.
        this?.supportFragmentManager?.beginTransaction()
            ?.add(dialog, "Inform")
            ?.commitAllowingStateLoss()
    } catch (e: IllegalStateException) {
        // The dialog is skipped if the transaction fails
    }
}

/**
 * finish only asks the activity to close, and exitProcess(0) then ends the whole process at once,
 * so nothing after this call runs.
 */
fun exitApp(activity: FragmentActivity?) {
    activity?.finish()
    exitProcess(0)
}

internal fun FragmentActivity.showActionsMenu() {
    // Not showing dialog if it is already showing
    if (supportFragmentManager.findFragmentByTag("Actions") is ActionsMenuDialog) {
        Log.e("TortaFen.Auth", "Actions dialog is already showing.")
        return
    }
    // The duplicate check above must run first, because dismissAllDialogs would also dismiss an
    // open Actions menu.
    dismissAllDialogs()
    TortaFen.getInstance().bringMainActivityToFront()
    try {
        val actionsDialog = ActionsMenuDialog()
        supportFragmentManager.beginTransaction()
            .add(actionsDialog, "Actions")
            .commitAllowingStateLoss()
    } catch (e: IllegalStateException) {
        // The dialog is skipped if the transaction fails
    }
}

fun onInboxClosed() {
}

@Throws(TortaFenException::class)
internal fun FragmentActivity.showPayLoad() {
    dismissAllDialogs()
    TortaFen.getInstance().bringMainActivityToFront()
    try {
        val payLoadFragment = PayLoadFragment().apply {
            onDismiss = { null.invokeIfNotNull() }
        }
        supportFragmentManager.beginTransaction()
            .add(payLoadFragment, "PayLoad")
            .commitAllowingStateLoss()
    } catch (e: IllegalStateException) {
        // The dialog is skipped if the transaction fails
    }
}

@Throws(TortaFenException::class)
internal fun FragmentActivity.showPayDialog(transitData: BillingTransitData?, promoCode: String?, callback: (() -> Unit)?, onPurchase: (String, Int, String, String) -> Unit) {
    dismissAllDialogs()
    TortaFen.getInstance().bringMainActivityToFront()
    try {
        val payDialog = PayDialogFragment().apply {
            payListener = onPurchase
            this.transitData = transitData
            this.promoCode = promoCode
            this.onDismiss = { callback?.invoke() }
        }
        supportFragmentManager.beginTransaction()
            .add(payDialog, "Pay")
            .commitAllowingStateLoss()
    } catch (e: IllegalStateException) {
        // The dialog is skipped if the transaction fails
    }
}

/**
 * The caller's logout lambda receives false on cancel and true on confirm, leaving the decision to
 * the caller.
 */
fun FragmentActivity?.showLogoutDialog(logout: (Boolean) -> Unit) {
    TortaFen.getInstance().bringMainActivityToFront()
    try {
        val dialog = DialogFactory.create(
            InformDialog.DEFAULT_TYPE,
            LocalizationHelper.localize("Log out"),
            LocalizationHelper.localize("Are you sure want to logout?")
        ).apply {
            onCancel = { logout(false) }
            onConfirm = { logout(true) }
        }
        this?.supportFragmentManager?.beginTransaction()
            ?.add(dialog, "Inform")
            ?.commitAllowingStateLoss()
    } catch (e: IllegalStateException) {
        // The dialog is skipped if the transaction fails
    }
}

fun FragmentActivity?.showPrePayDialog(url: String, isFullScreen: Boolean, proceed: (Boolean) -> Unit) {
    TortaFen.getInstance().bringMainActivityToFront()
    try {
        val dialog = WebInformDialog().apply {
            title = ""
            this.url = url
            this.isFullScreen = isFullScreen
            isBlocked = false
            val onClose = {
                dismissSafely()
                stopPayProcess()
            }
            // This path calls proceed only with true, passing it before the dialog is dismissed.
            continueCallback = {
                proceed(true)
                dismissSafely()
            }
            onDismiss = {
                stopPayProcess()
            }
            // Because the dialog is not cancelable, back presses and outside touches do not
            // dismiss it, so only the dialog's own actions close it.
            setCancelable(false)
        }
        this?.supportFragmentManager?.beginTransaction()
            ?.add(dialog, "PrePay")
            ?.commitAllowingStateLoss()
    } catch (e: IllegalStateException) {
        // The dialog is skipped if the transaction fails
    }
}

fun FragmentActivity?.showInbox(url: String, isBlocked: Boolean) {
    TortaFen.getInstance().bringMainActivityToFront()
    try {
        // Append the session token unless the URL already carries one
        val webUrl = when (url.contains("token=")) {
            true -> url
            // The separator depends on an existing query: "a/inbox" becomes "a/inbox?token=T",
            // while "a/inbox?x=1" becomes "a/inbox?x=1&token=T".
            false -> "$url${if (url.contains("?")) "&" else "?"}token=${PrefSession.inboxToken}"
        }
        val inbox = WebInformDialog().apply {
            title = ""
            this.url = webUrl
            this.isFullScreen = true
            this.isBlocked = isBlocked
            onDismiss = {
                onInboxClosed()
            }
            setCancelable(false)
        }
        this?.supportFragmentManager?.beginTransaction()
            ?.add(inbox, "Inbox")
            ?.commitAllowingStateLoss()
    } catch (e: IllegalStateException) {
        // The dialog is skipped if the transaction fails
    }
}

@Throws(TortaFenException::class)
fun FragmentActivity?.showErrorDialog(error: Throwable, errorCode: Int) {
    TortaFen.getInstance().bringMainActivityToFront()
    try {
        // Codes above -2 appear as the title, so -1 shows "-1", while -2 or lower leaves the title
        // empty.
        val errorCodeText = if (errorCode > -2) errorCode.toString() else ""
        // The first non-null of the localized message, the plain message and toString becomes the
        // dialog text.
        val message = error.localizedMessage ?: error.message ?: error.toString() ?: "Message is null"
        val dialog = InformDialog().also {
            it.title = errorCodeText
            it.text = message
            it.iconRes = InformDialog.ERROR_ICON
            it.onCancel = ::onErrorDismissed
            it.onConfirm = ::onDialogDismissed
        }
        this?.supportFragmentManager?.beginTransaction()
            ?.add(dialog, "Inform")
            ?.commitAllowingStateLoss()
    } catch (e: IllegalStateException) {
        // The dialog is skipped if the transaction fails
    }
}

fun onErrorDismissed() {
}

fun onDialogDismissed() {
}

/**
 * Each lookup uses a safe cast, so a missing tag or a fragment of another type under that tag is
 * skipped silently.
 */
fun FragmentActivity.dismissAllDialogs() {
    supportFragmentManager.apply {
        (findFragmentByTag("Auth") as? AuthFragment)?.dismissSafely()
        (findFragmentByTag("Pay") as? PayDialogFragment)?.dismissSafely()
        (findFragmentByTag("Server") as? ServerDialog)?.dismissSafely()
        (findFragmentByTag("Actions") as? ActionsMenuDialog)?.dismissSafely()
        (findFragmentByTag("Inform") as? InformDialog)?.dismissSafely()
    }
}
