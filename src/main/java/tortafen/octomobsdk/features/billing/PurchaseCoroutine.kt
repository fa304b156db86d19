/*
 * Starts a one-step RuStore purchase for one product: it looks the product up, requests the
 * purchase with the order id as both order id and developer payload, and hands a successful result
 * to Pay.completePurchase as a Transaction. Any failure goes to Pay.onErrorProcess and then, ten
 * seconds later on the main thread, to the RuStore install dialog. A failure thrown at once,
 * reported by the lookup or reported by the purchase is handled this way. A purchase failure whose
 * message mentions cancelling only stops the process.
 */
package tortafen.octomobsdk.features.billing

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.Date
import tortafen.octomobsdk.events.sendAnalyticEvent
import tortafen.octomobsdk.exceptions.TortaFenException
import tortafen.octomobsdk.shared.PrefUser
import ru.rustore.sdk.pay.RuStorePayClient
import ru.rustore.sdk.pay.PurchaseInteractor
import ru.rustore.sdk.pay.model.AppUserId
import ru.rustore.sdk.pay.model.DeveloperPayload
import ru.rustore.sdk.pay.model.OrderId
import ru.rustore.sdk.pay.model.PreferredPurchaseType
import ru.rustore.sdk.pay.model.Product
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.ProductPurchaseResult

internal class PurchaseCoroutine(
    private val productId: String,
    private val pay: Pay,
    private val orderId: String,
) {
    /**
     * Registers listeners and returns at once. The catch only sees exceptions thrown while getting
     * the client or setting up the calls, not failures the SDK reports later.
     */
    fun run() {
        try {
            val productInteractor = RuStorePayClient.instance.productInteractor
            val purchaseInteractor = RuStorePayClient.instance.purchaseInteractor

            productInteractor
                .getProducts(listOf(ProductId(productId)))
                .addOnSuccessListener { products ->
                    startPurchase(
                        productId = productId,
                        pay = pay,
                        orderId = orderId,
                        purchaseInteractor = purchaseInteractor,
                        products = products
                    )
                }
                .addOnFailureListener { throwable: Throwable ->
                    handleInitError(pay = pay, throwable = throwable)
                }
        } catch (e: Exception) {
            e.printStackTrace()
            pay.onErrorProcess(e.hashCode(), e, false)
            // Posting through a Handler on the main looper runs the dialog's fragment work on the
            // UI thread, whichever thread called run.
            Handler(Looper.getMainLooper()).postDelayed({
                showInstallPrompt(pay = pay, e = e)
            }, 10_000L)
        }
    }

    companion object {

        // ================= SUCCESS PATH =================

        private fun startPurchase(
            productId: String,
            pay: Pay,
            orderId: String,
            purchaseInteractor: PurchaseInteractor,
            products: List<Product>
        ) {
            // The lookup result is only checked for emptiness: an empty list reports code 404 and
            // no purchase is started.
            products.firstOrNull() ?: run {
                Log.e("Pay", "No product found with id $productId")
                sendAnalyticEvent("rustore_billing_error_no_sku_found", productId)
                pay.onErrorProcess(
                    404,
                    TortaFenException("No product found with id $productId", 0)
                )
                return
            }

            purchaseInteractor
                .purchase(
                    ProductPurchaseParams(
                        productId = ProductId(productId),
                        orderId = OrderId(orderId),
                        developerPayload = DeveloperPayload(orderId),
                        appUserId = PrefUser.internalClientId?.let { AppUserId(it) }
                    ),
                    PreferredPurchaseType.ONE_STEP
                )
                .addOnSuccessListener { result ->
                    onPurchaseSucceeded(pay, orderId, result)
                }
                .addOnFailureListener { throwable ->
                    onPurchaseFailed(pay, productId, throwable)
                }
        }

        /**
         * startPurchase passes the order id here as developerPayload.
         */
        private fun onPurchaseSucceeded(
            pay: Pay,
            developerPayload: String,
            result: ProductPurchaseResult
        ) {
            sendAnalyticEvent(
                "rustore_billing_succeed",
                mapOf("purchaseId" to result.purchaseId.toString(), "invoiceId" to result.invoiceId.value)
            )

            val sku = result.productId.value

            val transaction = Transaction().apply {
                this.responseData = result.toString()
                this.signature = null
                this.orderId = result.orderId?.value
                this.productId = result.productId.value
                // The purchase time is the device clock when the result arrives, not a time from
                // the store.
                this.purchaseTime = Date()
                this.purchaseState = PurchaseState.PurchasedSuccessfully
                this.developerPayload = developerPayload
                this.purchaseToken = result.invoiceId.value
                this.acknowledged = null
            }

            pay.completePurchase(sku, transaction)
        }

        private fun onPurchaseFailed(
            pay: Pay,
            sku: String,
            throwable: Throwable
        ) {
            throwable.printStackTrace()
            val msg = throwable.message.orEmpty()

            sendAnalyticEvent("rustore_billing_failure", mapOf("error" to msg))

            // Cancellation is detected only from the message text. A message containing cancel in
            // any case, such as Purchase cancelled by user, stops the process with no error or
            // dialog. An empty message counts as a real failure.
            val isCancelled = msg.contains("cancel", ignoreCase = true)
            if (isCancelled) {
                pay.stopProcess()
                sendAnalyticEvent("rustore_billing_cancelled", mapOf("sku" to sku))
                return
            }

            pay.onErrorProcess(throwable.hashCode(), throwable, false)

            Handler(Looper.getMainLooper()).postDelayed({
                // If the throwable is not an Exception, the dialog is shown without an error
                // message above its text.
                showInstallPrompt(pay = pay, e = throwable as? Exception)
            }, 10_000L)
        }

        // ================= FAILURE PATH =================

        private fun handleInitError(pay: Pay, throwable: Throwable) {
            throwable.printStackTrace()
            pay.onErrorProcess(throwable.hashCode(), throwable, false)

            Handler(Looper.getMainLooper()).postDelayed({
                showInstallPrompt(pay = pay, e = throwable as? Exception)
            }, 10_000L)
        }

        // ================= DIALOG =================
        private fun showInstallPrompt(pay: Pay, e: Exception?) {
            PurchaseHelper.showInstallDialog(pay, e)
        }
    }
}

/**
 * Nothing here suspends: the call returns once the product lookup is requested, before the
 * purchase finishes.
 */
internal suspend fun purchaseOnRuStore(productId: String, pay: Pay, orderId: String) {
    PurchaseCoroutine(productId, pay, orderId).run()
}
