/*
 * Holds RuStore helpers shared by the purchase and restore flows. consumePendingPurchases fetches
 * all purchases and confirms each one whose status reads PAID as a two-step purchase. Each
 * confirmed purchase is passed to Pay.completePurchase as a Transaction. Fetch failures go to the
 * global tortaFenCallBack, while confirm failures go only to analytics. showInstallDialog adds a
 * non-cancelable warning, tagged RUSTORE, only when none is already shown, and its confirm button
 * opens the RuStore site.
 */
package tortafen.octomobsdk.features.billing

import android.util.Log
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.events.sendAnalyticEvent
import tortafen.octomobsdk.extensions.openCustomTab
import tortafen.octomobsdk.extensions.LocalizationHelper
import tortafen.octomobsdk.ui.DialogFactory
import tortafen.octomobsdk.ui.InformDialog
import ru.rustore.sdk.pay.PurchaseInteractor
import ru.rustore.sdk.pay.RuStorePayClient
import ru.rustore.sdk.pay.model.ProductPurchase
import ru.rustore.sdk.pay.model.Purchase
import ru.rustore.sdk.pay.model.SubscriptionPurchase

object PurchaseHelper {
    fun consumePendingPurchases(pay: Pay) {
        try {
            val client = RuStorePayClient.instance
            val purchaseInteractor = client.purchaseInteractor
            // Failures here go to the global tortaFenCallBack, not to pay. Nothing happens if that
            // callback is unset.
            purchaseInteractor.getPurchases(null, null)
                .addOnSuccessListener { purchases: List<Purchase> ->
                    consumePurchases(purchaseInteractor, pay, purchases)
                }
                .addOnFailureListener { throwable: Throwable ->
                    reportPayError(throwable)
                }
        } catch (e: Exception) {
            e.printStackTrace()
            TortaFen.instance.tortaFenCallBack?.onPayError(e.hashCode(), e)
        }
    }

    private fun consumePurchases(
        purchaseInteractor: PurchaseInteractor,
        pay: Pay,
        purchases: List<Purchase>
    ) {
        // Every purchase is logged and sent to analytics whatever its status; each confirmation
        // then completes through its own listeners.
        purchases.forEach { purchase ->
            Log.i("Pay", "RuStore purchase found: $purchase")
            sendAnalyticEvent("rustore_purchase_found", purchase.toString())
            // The status is compared by its string form, so only a status that prints as PAID in
            // any case is confirmed; others are left alone.
            if (purchase.status.toString().equals("PAID", ignoreCase = true)) {
                purchaseInteractor
                    .confirmTwoStepPurchase(purchase.purchaseId, purchase.developerPayload)
                    .addOnSuccessListener { _: Unit ->
                        onConsumeSucceeded(purchase, pay, Unit)
                    }
                    .addOnFailureListener { throwable: Throwable ->
                        onConsumeFailed(purchase, throwable)
                    }
            }
        }
    }

    /**
     * Builds the same kind of Transaction as a direct purchase, but with the store's purchase time
     * and the purchase's own developer payload.
     */
    private fun onConsumeSucceeded(purchase: Purchase, pay: Pay, @Suppress("UNUSED_PARAMETER") unit: Unit) {
        sendAnalyticEvent("rustore_consume_succeed", mapOf("purchaseId" to purchase.purchaseId.toString()))

        // A purchase that is neither a product nor a subscription purchase gets an empty sku and a
        // null productId.
        val sku: String = when (purchase) {
            is ProductPurchase -> purchase.productId.value
            is SubscriptionPurchase -> purchase.productId.value
            else -> ""
        }

        val transaction = Transaction().apply {
            this.responseData = purchase.toString()
            this.signature = null
            this.orderId = purchase.orderId?.value
            this.productId = when (purchase) {
                is ProductPurchase -> purchase.productId.value
                is SubscriptionPurchase -> purchase.productId.value
                else -> null
            }
            this.purchaseTime = purchase.purchaseTime
            this.purchaseState = PurchaseState.PurchasedSuccessfully
            // A missing payload becomes the text null, because toString is called on the nullable
            // value.
            this.developerPayload = purchase.developerPayload?.value.toString()
            this.purchaseToken = purchase.invoiceId.value
            this.acknowledged = null
        }

        pay.completePurchase(sku, transaction)
    }

    private fun onConsumeFailed(purchase: Purchase, throwable: Throwable) {
        sendAnalyticEvent(
            "rustore_consume_failure",
            mapOf(
                "purchaseId" to purchase.purchaseId.toString(),
                "error" to (throwable.message ?: "")
            )
        )
    }

    private fun reportPayError(throwable: Throwable) {
        throwable.printStackTrace()
        TortaFen.instance.tortaFenCallBack?.onPayError(throwable.hashCode(), throwable)
    }

    fun showInstallDialog(pay: Pay, e: Exception?) {
        try {
            // The transaction is begun before the check but is only committed when a dialog is
            // added.
            val ft = pay.activity.supportFragmentManager.beginTransaction()
            val prev =
                pay.activity.supportFragmentManager.findFragmentByTag("RUSTORE")
            // The RUSTORE tag keeps repeated errors from stacking several install dialogs.
            if (prev == null) {
                var messageString =
                    LocalizationHelper.localize("For the game to work correctly, you should install the Rustore application and log in.") +
                            "\n\n" + LocalizationHelper.localize("Install") + "?"
                if (e != null)
                    // A given exception's message is put above the install text, separated by a
                    // blank line.
                    messageString = e.message + "\n\n " + messageString
                val dialog = DialogFactory.create(
                    InformDialog.WARNING, LocalizationHelper.localize("Warning!"), messageString
                )
                dialog.onCancel = {
                    dialog.dismissSafely()
                }
                dialog.cancelableDialog = false
                dialog.onConfirm = {
                    pay.activity.baseContext.openCustomTab(
                        "https://www.rustore.ru/"
                    )
                    dialog.dismissSafely()
                }
                ft.add(
                    dialog,
                    "RUSTORE"
                )
                // State loss is allowed and pending transactions run at once, so the dialog is
                // added right away and a call right after finds it by tag.
                ft.commitAllowingStateLoss()
                pay.activity.supportFragmentManager.executePendingTransactions()
            }
        } catch (ex: IllegalStateException) {
        } // don't show error
    }

}
