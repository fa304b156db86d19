// Stand-in for the RuStore store app's advertising-info JSON reader (ru.vk.store.sdk.lib...aidl), not
// served here: reads {"gaid": "..."}.
package ru.vk.store.sdk.lib.install.referrer.aidl

import org.json.JSONObject
import ru.vk.store.sdk.lib.install.referrer.aidl.model.AdvInfo

class AdvInfoSerializer {

    fun fromJson(json: String): AdvInfo = AdvInfo(JSONObject(json).getString("gaid"))
}
