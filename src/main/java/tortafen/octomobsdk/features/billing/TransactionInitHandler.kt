/*
 * Reacts to the server's transaction-init answer. It hides the load-screen progress first. When
 * the answer carries an order id, it records or passes that id and starts the purchase path chosen
 * by the publish type and the native-payments flag. It then hides the dialog progress bar. The
 * analytics event at the end is sent whether or not an order id came back.
 */
package tortafen.octomobsdk.features.billing

import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tortafen.common.extensions.setVisibleOrGone
import tortafen.octomobsdk.events.sendAnalyticEvent
import tortafen.octomobsdk.extensions.showPrePayDialog
import tortafen.octomobsdk.network.request.billing.BillingTransactionResponse
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.shared.PrefSession
import tortafen.octomobsdk.shared.PrefSupport
import tortafen.octomobsdk.shared.PrefUser
import tortafen.octomobsdk.shared.PublishType
import tortafen.octomobsdk.ui.pay.PayDialogFragment
import tortafen.octomobsdk.ui.pay.PayLoadFragment

internal class TransactionInitHandler(
    private val payScreen: PayLoadFragment?,
    private val sku: String,
    private val packId: Int,
    private val type: String,
    private val sessionId: String,
    private val pay: Pay,
    private val payDialog: PayDialogFragment?
) {
    operator fun invoke(billingTransactionResponse: BillingTransactionResponse) {
        payScreen?.hideProgress()
        // With no id in the answer, every purchase branch and the dialog progress update are
        // skipped.
        val orderId = billingTransactionResponse.id?.toLong()
        if (orderId != null) {
            if (PrefGame.publishType == PublishType.GOOGLE) {
                // Entries are matched by a case-insensitive prefix equal to the current language,
                // and the page address is the text after the last | in the matched entry.
                val preOrderUrl = PrefSupport.preOrderPopupUrls
                    .firstOrNull { it.startsWith(PrefGame.currentLang, true) }
                // No matching entry gives null, which counts as blank, so the purchase starts at
                // once without the pre-pay page.
                if (!preOrderUrl?.split("|")?.last().isNullOrBlank()) {
                    val url = "${preOrderUrl?.split("|")?.last()}" +
                            "?orderId=$orderId" +
                            "&user_id=${PrefUser.internalClientId}" +
                            "&bundle=${PrefGame.gameBundle}" +
                            "&locale=${PrefGame.currentLang}" +
                            "&auth=${PrefSession.authToken}" +
                            "&auth=${PrefSession.authToken}" +
                            "&platform=${PrefGame.publishType.name}" +
                            "&sdk_v=1.7.53"

                    // The currency code comes from the device's default locale, not from the
                    // product, and the purchase starts from the dialog's callback.
                    pay.activity.showPrePayDialog(
                        url = url + "&currency=${
                            NumberFormat.getCurrencyInstance(
                                Locale.getDefault()
                            ).currency?.currencyCode
                        }",
                        isFullScreen = PrefSupport.isFuckGpFullScreen
                    ) { isAllow ->
                        pay.startPurchase(
                            sku = sku,
                            transactionId = orderId
                        )
                    }

                } else {
                    pay.startPurchase(
                        sku = sku,
                        transactionId = orderId
                    )
                }
            } else if ((PrefGame.publishType == PublishType.XIAOMI || PrefGame.publishType == PublishType.OPPO) && !PrefUser.useNativePayments) {
                pay.currentTransactionId = orderId
                XiaomiOppoPurchaseHelper.purchase(pay, sku, "$orderId")
            } else if (PrefGame.publishType == PublishType.RUSTORE && !PrefUser.useNativePayments) {
                pay.currentTransactionId = orderId
                // The RuStore purchase runs in a new coroutine on the default dispatcher, so
                // invoke can return before it starts or finishes.
                CoroutineScope(Dispatchers.Default).launch {
                    purchaseOnRuStore(sku, pay, orderId.toString())
                }
            } else if (PrefGame.publishType == PublishType.SAMSUNG && !PrefUser.useNativePayments) {
                pay.currentTransactionId = orderId
                SamsungPurchaseHelper.purchase(pay, sku, "$orderId")
            } else {
                // Any other publish type, or a listed store with native payments on, skips the
                // store purchase and calls completePurchase at once with null as its second
                // argument.
                pay.currentTransactionId = orderId
                pay.completePurchase(sku, null)
            }
            // When a dialog is given, its binding must be non-null here, or this line throws.
            payDialog?.let { it.binding!!.pb.setVisibleOrGone(false) }
        }
        sendAnalyticEvent(
            eventName = "billing_init_transaction_ok",
            data = mapOf(
                "sku" to sku,
                "packId" to packId,
                "type" to type,
                "sessionId" to sessionId
            )
        )
    }
}
