/*
 * Turns an event object into a JSON string. The phone hash, the platform and the partner go at the
 * top level, and the event name, optional params and timestamp are nested under an event object.
 */
package ru.rustore.sdk.install.referrer.internal

import org.json.JSONObject

private const val FIELD_PHONE_SHA256 = "phone_sha256"
private const val FIELD_PLATFORM = "platform"
private const val FIELD_PARTNER = "partner"
private const val FIELD_EVENT = "event"
private const val FIELD_EVENT_NAME = "customEventName"
private const val FIELD_EVENT_PARAMS = "customEventParams"
private const val FIELD_EVENT_PARAMS_PRODUCT_ID = "productId"
private const val FIELD_EVENT_TIMESTAMP = "eventTimestamp"
private const val PLATFORM_ANDROID = "android"

internal class FsaEventJsonMapper {

    fun toJson(fsaEventDto: FsaEventDto): String {
        val root = JSONObject()
        root.put(FIELD_PHONE_SHA256, fsaEventDto.phoneSha256)
        // Writes the constant directly, because the object's platform field is private to it and
        // cannot be read here.
        root.put(FIELD_PLATFORM, PLATFORM_ANDROID)
        root.put(FIELD_PARTNER, fsaEventDto.partner)

        val event = JSONObject()
        event.put(FIELD_EVENT_NAME, fsaEventDto.event.eventName)
        // With null params the key is left out entirely, so the nested object holds only
        // customEventName and eventTimestamp. Otherwise params become an object carrying just
        // productId.
        fsaEventDto.event.eventParams?.let {
            event.put(FIELD_EVENT_PARAMS, JSONObject().apply {
                put(FIELD_EVENT_PARAMS_PRODUCT_ID, it.productId)
            })
        }
        event.put(FIELD_EVENT_TIMESTAMP, fsaEventDto.event.eventTimestamp)
        root.put(FIELD_EVENT, event)

        return root.toString()
    }
}
