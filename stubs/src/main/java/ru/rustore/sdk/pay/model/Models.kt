// Stand-in for the RuStore Pay SDK models (ru.rustore.sdk:pay; RuStore's own repository, not served here).
package ru.rustore.sdk.pay.model

import java.util.Date

@JvmInline value class ProductId(val value: String)
@JvmInline value class OrderId(val value: String)
@JvmInline value class DeveloperPayload(val value: String)
@JvmInline value class AppUserId(val value: String)
@JvmInline value class PurchaseId(val value: String)
@JvmInline value class InvoiceId(val value: String)

enum class PreferredPurchaseType { ONE_STEP, TWO_STEP }

enum class PurchaseStatus { PAID, CONFIRMED }

/**
 * This stub's Product holds only its id, unlike the RuStore Pay SDK's Product, which also carries
 * store details such as title and price.
 */
data class Product(val productId: ProductId)

data class ProductPurchaseParams(
    val productId: ProductId,
    val orderId: OrderId? = null,
    val developerPayload: DeveloperPayload? = null,
    val appUserId: AppUserId? = null,
)

data class ProductPurchaseResult(
    val orderId: OrderId?,
    val purchaseId: PurchaseId,
    val productId: ProductId,
    val invoiceId: InvoiceId,
)

sealed interface Purchase {
    val purchaseId: PurchaseId
    val invoiceId: InvoiceId
    val orderId: OrderId?
    val purchaseTime: Date?
    val developerPayload: DeveloperPayload?
    val status: PurchaseStatus
}

data class ProductPurchase(
    override val purchaseId: PurchaseId,
    override val invoiceId: InvoiceId,
    override val orderId: OrderId?,
    override val purchaseTime: Date?,
    override val developerPayload: DeveloperPayload?,
    override val status: PurchaseStatus,
    val productId: ProductId,
) : Purchase

data class SubscriptionPurchase(
    override val purchaseId: PurchaseId,
    override val invoiceId: InvoiceId,
    override val orderId: OrderId?,
    override val purchaseTime: Date?,
    override val developerPayload: DeveloperPayload?,
    override val status: PurchaseStatus,
    val productId: ProductId,
) : Purchase
