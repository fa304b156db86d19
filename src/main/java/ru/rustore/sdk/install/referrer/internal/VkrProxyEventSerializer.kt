/*
 * Converts VkrProxyEventDto to and from JSON with snake_case keys, rethrowing every JSONException
 * as ReferrerJsonException. Null optional fields are omitted when writing, and absent or empty
 * ones read back as null. As a result, an empty string does not survive a round trip.
 */
package ru.rustore.sdk.install.referrer.internal

import org.json.JSONException
import org.json.JSONObject

object VkrProxyEventSerializer {

    fun serialize(event: VkrProxyEventDto): String {
        return try {
            JSONObject().apply {
                put("id", event.id)
                put("view_id", event.viewId)
                // Each optional field is put only when non-null, so the JSON never holds explicit
                // nulls for these keys.
                event.packageName?.let { put("package_name", it) }
                event.utmSource?.let { put("utm_source", it) }
                event.utmMedium?.let { put("utm_medium", it) }
                event.utmCampaign?.let { put("utm_campaign", it) }
                event.utmGroup?.let { put("utm_group", it) }
                event.utmBanner?.let { put("utm_banner", it) }
                event.utmContent?.let { put("utm_content", it) }
                event.utmTerm?.let { put("utm_term", it) }
                put("timestamp", event.timestamp)
                event.deviceId?.let { put("device_id", it) }
            }.toString()
        } catch (error: JSONException) {
            // The event id is kept in the message so the failing record can be identified.
            throw ReferrerJsonException("Failed to serialize VkrProxyEventDto: ${event.id}", error)
        }
    }

    @Throws(ReferrerJsonException::class)
    fun deserialize(jsonString: String): VkrProxyEventDto {
        return try {
            // id, view_id and timestamp are read with get methods, so a missing key throws and is
            // rethrown below as ReferrerJsonException.
            val json = JSONObject(jsonString)
            // Example: {"id":"a","view_id":"b","timestamp":5,"utm_source":""} gives id "a", viewId
            // "b", timestamp 5, utmSource null, and null for every other optional field.
            VkrProxyEventDto(
                id = json.getString("id"),
                viewId = json.getString("view_id"),
                packageName = json.optString("package_name").takeIf { it.isNotEmpty() },
                utmSource = json.optString("utm_source").takeIf { it.isNotEmpty() },
                utmMedium = json.optString("utm_medium").takeIf { it.isNotEmpty() },
                utmCampaign = json.optString("utm_campaign").takeIf { it.isNotEmpty() },
                utmGroup = json.optString("utm_group").takeIf { it.isNotEmpty() },
                utmBanner = json.optString("utm_banner").takeIf { it.isNotEmpty() },
                utmContent = json.optString("utm_content").takeIf { it.isNotEmpty() },
                utmTerm = json.optString("utm_term").takeIf { it.isNotEmpty() },
                timestamp = json.getLong("timestamp"),
                deviceId = json.optString("device_id").takeIf { it.isNotEmpty() },
            )
        } catch (error: JSONException) {
            throw ReferrerJsonException("Failed to deserialize VkrProxyEventDto", error)
        }
    }
}
