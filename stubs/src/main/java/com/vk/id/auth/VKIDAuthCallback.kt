// Stand-in for the VK ID SDK's auth types (com.vk.id:vkid), not served here: only the members the
// project calls.
package com.vk.id.auth

import com.vk.id.AccessToken
import com.vk.id.VKIDAuthFail

interface VKIDAuthCallback {
    fun onAuth(accessToken: AccessToken)
    fun onAuthCode(data: AuthCodeData, isCompleted: Boolean) {}
    fun onFail(fail: VKIDAuthFail)
}

class AuthCodeData(val code: String, val deviceId: String)

class VKIDAuthParams private constructor(val state: String?, val codeChallenge: String?) {
    class Builder {
        var state: String? = null
        var codeChallenge: String? = null
        fun build() = VKIDAuthParams(state, codeChallenge)
    }
}
