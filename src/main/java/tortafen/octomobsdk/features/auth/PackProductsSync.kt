package tortafen.octomobsdk.features.auth

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryProductDetailsParams
import com.google.gson.Gson
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.features.billing.QueryProductDetailsForList
import tortafen.octomobsdk.network.response.billing.Pack
import tortafen.octomobsdk.shared.PrefGame

/**
 * Caches the payable packs and, when billing is available, queries Play Billing product details
 * for each of them on a background coroutine.
 */
internal class PackProductsSync(
    private val packList: List<Pack>
) {
    /**
     * The cache is written before the billing check, so it is refreshed even when no product query
     * runs.
     */
    fun sync() {
        PrefGame.payablePacks = Gson().toJson(packList)
        val pay = TortaFen.instance._pay
        if (!pay.checkBilling()) return
        if (PrefGame.payablePacks.isNullOrBlank()) return
        // The packs are read back from the cached JSON.
        val packs = Gson().fromJson(PrefGame.payablePacks, Array<Pack>::class.java).toList()

        val builder = QueryProductDetailsParams.newBuilder()
        val productList = mutableListOf<QueryProductDetailsParams.Product>()

        for (pack in packs) {
            // One in-app product per pack; a null pack id becomes an empty product id.
            productList += QueryProductDetailsParams.Product.newBuilder()
                .setProductId(pack.packId ?: "")
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        }

        val query = builder.setProductList(productList)

        // Runs off the caller's thread; sync returns before product details arrive.
        GlobalScope.async {
            QueryProductDetailsForList(pay, query, packs).execute()
        }
    }
}
