package tortafen.octomobsdk.features.billing

/**
 * Confirms every pending PAID purchase through PurchaseHelper.
 */
internal class RestorePurchasesCoroutine(private val pay: Pay) {
    fun run() {
        PurchaseHelper.consumePendingPurchases(pay)
    }
}
