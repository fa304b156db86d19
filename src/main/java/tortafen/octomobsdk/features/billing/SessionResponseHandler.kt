/*
 * Takes the billing session answer. When it has a session id and a selected pack with a positive
 * id, it asks pay to send a consumable transaction. Otherwise it logs and clears pay.isProcess.
 */
package tortafen.octomobsdk.features.billing

import android.util.Log
import tortafen.octomobsdk.network.response.billing.BillingSessionResponse

internal class SessionResponseHandler(
    private val pay: Pay,
    private val sku: String
) {
    operator fun invoke(billingSessionResponse: BillingSessionResponse) {
        if (billingSessionResponse.id != null) {
            // A missing pack or pack id maps to 0, so null, 0 and negative ids all abort; for
            // example, id -1 fails the > 0 test.
            val id = if ((billingSessionResponse.selectedPack?.id ?: 0) > 0) {
                billingSessionResponse.selectedPack?.id!!
            } else {
                Log.e(
                    "TortaFen.Pay",
                    "Selected pack is null. Abort mission"
                )
                pay.isProcess = false
                return
            }
            pay.sendTransaction(
                sku = sku,
                packId = id,
                type = "consumable",
                sessionId = billingSessionResponse.id!!
            )
        } else {
            Log.e(
                "TortaFen.Pay",
                "Selected pack is null. Abort mission"
            )
            pay.isProcess = false
        }

    }
}
