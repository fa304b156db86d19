package tortafen.octomobsdk.features.billing

import com.android.billingclient.api.QueryProductDetailsParams

internal class QueryProductDetailsForList(
    private val pay: Pay,
    private val paramsBuilder: QueryProductDetailsParams.Builder,
    private val skus: List<String>
) {
    /**
     * Results go to PacksUpdateListener with the full sku list. Nothing happens when billingClient
     * is null.
     */
    fun execute() {
        pay.billingClient?.queryProductDetailsAsync(
            paramsBuilder.build(),
            PacksUpdateListener(skus)
        )
    }
}
