/*
 * Runs an asynchronous product-details query from the builder and hands the result, with the
 * packs, to PacksUpdateListener; without a billing client nothing runs.
 */
package tortafen.octomobsdk.features.billing

import com.android.billingclient.api.QueryProductDetailsParams
import tortafen.octomobsdk.network.response.billing.Pack

internal class QueryProductDetailsForList(
    private val pay: Pay,
    private val paramsBuilder: QueryProductDetailsParams.Builder,
    private val packs: List<Pack>
) {
    fun execute() {
        pay.billingClient?.queryProductDetailsAsync(
            paramsBuilder.build(),
            PacksUpdateListener(packs)
        )
    }
}
