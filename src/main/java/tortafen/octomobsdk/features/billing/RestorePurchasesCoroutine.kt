/*
 * Restores purchases by confirming pending RuStore purchases for the given Pay; restorePurchases
 * ignores its first argument and does not suspend.
 */
package tortafen.octomobsdk.features.billing

internal class RestorePurchasesCoroutine(private val pay: Pay) {
    fun run() {
        PurchaseHelper.consumePendingPurchases(pay)
    }
}

internal suspend fun restorePurchases(@Suppress("UNUSED_PARAMETER") unused: Any?, pay: Pay) {
    RestorePurchasesCoroutine(pay).run()
}
