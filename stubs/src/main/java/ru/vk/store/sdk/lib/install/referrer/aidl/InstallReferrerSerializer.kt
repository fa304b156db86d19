// Stand-in for the RuStore store app's referrer JSON reader (ru.vk.store.sdk.lib...aidl), not served
// here: keys are the model's property names; absent keys give null (false for the two flags).
package ru.vk.store.sdk.lib.install.referrer.aidl

import org.json.JSONObject
import ru.vk.store.sdk.lib.install.referrer.aidl.model.InstallReferrer

class InstallReferrerSerializer {

    fun fromJson(json: String): InstallReferrer {
        val obj = JSONObject(json)
        fun text(key: String): String? = if (obj.isNull(key)) null else obj.getString(key)
        fun number(key: String): Long? = if (obj.isNull(key)) null else obj.getLong(key)
        return InstallReferrer(
            packageName = text("packageName"),
            referrerId = text("referrerId"),
            receivedTimestamp = number("receivedTimestamp"),
            installAppTimestamp = number("installAppTimestamp"),
            versionCode = number("versionCode"),
            utmSource = text("utmSource"),
            utmMedium = text("utmMedium"),
            utmCampaign = text("utmCampaign"),
            utmGroup = text("utmGroup"),
            utmBanner = text("utmBanner"),
            utmContent = text("utmContent"),
            utmTerm = text("utmTerm"),
            clickTimestampServerSeconds = number("clickTimestampServerSeconds"),
            installBeginTimestampServerSeconds = number("installBeginTimestampServerSeconds"),
            isGooglePlayInstant = obj.optBoolean("isGooglePlayInstant"),
            isFromRuStore = obj.optBoolean("isFromRuStore"),
        )
    }
}
