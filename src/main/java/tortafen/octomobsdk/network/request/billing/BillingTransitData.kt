package tortafen.octomobsdk.network.request.billing

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.json.JSONObject

/**
 * The game's transit data for a purchase, passed on as it is in the payment session request.
 */
class BillingTransitData(json: JSONObject) {
    val data: JsonObject = JsonParser.parseString(json.toString()).asJsonObject

    override fun toString() = data.toString()
}
