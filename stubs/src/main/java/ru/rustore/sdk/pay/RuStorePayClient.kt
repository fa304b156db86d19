// Stand-in for the RuStore Pay SDK client (ru.rustore.sdk:pay; RuStore's own repository, not served here).
// Plays the store for this device: every product id is sold, and a purchase ends as when the user
// does not pay (a cancel), unless a test sets `paid`. Tasks complete on the main looper.
package ru.rustore.sdk.pay

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.Date
import java.util.UUID
import ru.rustore.sdk.core.exception.RuStoreException
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pay.model.DeveloperPayload
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.PreferredPurchaseType
import ru.rustore.sdk.pay.model.Product
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchase
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.ProductPurchaseResult
import ru.rustore.sdk.pay.model.Purchase
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseStatus

private val main = Handler(Looper.getMainLooper())

private fun <T> answer(block: () -> T): Task<T> {
    val (task, emitter) = Task.create<T>()
    main.post {
        try {
            emitter.setTaskSuccessResult(block())
        } catch (e: Exception) {
            emitter.setTaskErrorResult(e)
        }
    }
    return task
}

class ProductInteractor internal constructor() {
    fun getProducts(productIds: List<ProductId>): Task<List<Product>> = answer { productIds.map { Product(it) } }
}

class PurchaseInteractor internal constructor() {
    private val purchases = mutableListOf<Purchase>()

    fun purchase(params: ProductPurchaseParams, preferredPurchaseType: PreferredPurchaseType): Task<ProductPurchaseResult> = answer {
        if (!RuStorePayClient.paid) throw RuStoreException("Purchase cancelled: no payment was made")
        val status = if (preferredPurchaseType == PreferredPurchaseType.TWO_STEP) PurchaseStatus.PAID else PurchaseStatus.CONFIRMED
        val purchase = ProductPurchase(PurchaseId(UUID.randomUUID().toString()), InvoiceId(UUID.randomUUID().toString()),
            params.orderId, Date(), params.developerPayload, status, params.productId)
        purchases += purchase
        ProductPurchaseResult(purchase.orderId, purchase.purchaseId, purchase.productId, purchase.invoiceId)
    }

    fun getPurchases(@Suppress("UNUSED_PARAMETER") productType: String?, purchaseStatus: PurchaseStatus?): Task<List<Purchase>> =
        answer { purchases.filter { purchaseStatus == null || it.status == purchaseStatus } }

    fun confirmTwoStepPurchase(purchaseId: PurchaseId, @Suppress("UNUSED_PARAMETER") developerPayload: DeveloperPayload?): Task<Unit> = answer {
        val paid = purchases.filterIsInstance<ProductPurchase>()
            .firstOrNull { it.purchaseId == purchaseId && it.status == PurchaseStatus.PAID }
            ?: throw RuStoreException("No paid purchase ${purchaseId.value} to confirm")
        purchases[purchases.indexOf(paid)] = paid.copy(status = PurchaseStatus.CONFIRMED)
    }
}

class IntentInteractor internal constructor() {
    /** No bank or store app returns to this stand-in, so a payment deep link has nothing to resume. */
    fun proceedIntent(intent: Intent?) {
        Log.d("RuStorePayClient", "proceedIntent ${intent?.data}")
    }
}

class RuStorePayClient private constructor() {
    val productInteractor = ProductInteractor()
    val purchaseInteractor = PurchaseInteractor()
    private val intentInteractor = IntentInteractor()

    fun getIntentInteractor(): IntentInteractor = intentInteractor

    companion object {
        val instance = RuStorePayClient()

        /** Only tests set this: true makes purchases succeed as paid. */
        @JvmField
        var paid = false
    }
}
