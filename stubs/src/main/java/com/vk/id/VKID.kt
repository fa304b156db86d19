// Stand-in for the VK ID SDK (com.vk.id:vkid), not served here: only the members the project
// calls. authorize answers with the authorization code the run gives in the system properties
// "vkid.code" and "vkid.deviceId", or with Canceled when the run gives none.
package com.vk.id

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.vk.id.auth.AuthCodeData
import com.vk.id.auth.VKIDAuthCallback
import com.vk.id.auth.VKIDAuthParams

class VKID private constructor() {

    fun authorize(activity: Activity, callback: VKIDAuthCallback, params: VKIDAuthParams) {
        val code = System.getProperty("vkid.code")
        Handler(Looper.getMainLooper()).post {
            if (code.isNullOrEmpty()) callback.onFail(VKIDAuthFail.Canceled("User canceled the flow"))
            else callback.onAuthCode(AuthCodeData(code, System.getProperty("vkid.deviceId") ?: ""), true)
        }
    }

    companion object {
        private var current: VKID? = null

        @JvmStatic
        var logsEnabled = false

        @JvmStatic
        val instance: VKID get() = current ?: throw IllegalStateException("VKID is not initialized")

        @JvmStatic
        fun init(context: Context) {
            current = VKID()
        }
    }
}

class AccessToken

sealed class VKIDAuthFail(val description: String) {
    class Canceled(description: String) : VKIDAuthFail(description)
}
