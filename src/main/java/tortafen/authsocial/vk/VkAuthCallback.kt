/*
 * Receives VK ID authorization outcomes for VkAuthProvider and reports them to its listener.
 * onAuthCode packs the code through provider.serializeToken, which relies on the state and
 * verifier set in startSignIn, and reports success with no user id. onAuth stays empty, and
 * failures go to provider.onError, with cancellation kept apart from other failures.
 */
package tortafen.authsocial.vk

import com.vk.id.AccessToken
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.AuthCodeData
import com.vk.id.auth.VKIDAuthCallback
import tortafen.authsocial.intenal.exception.AuthException
import tortafen.authsocial.intenal.model.LoginResult
import tortafen.authsocial.intenal.model.SocialProvider

class VkAuthCallback(val provider: VkAuthProvider) : VKIDAuthCallback{
    override fun onAuth(accessToken: AccessToken) {
        // This method is not used by Authorization Code Flow
    }

    override fun onAuthCode(data: AuthCodeData, isCompleted: Boolean) {
        super.onAuthCode(data, isCompleted)

        // A null from serializeToken is replaced by a fixed string, and the result is still
        // reported as successful.
        val tokenJson = provider.serializeToken(data) ?: "null_token"

        val result = LoginResult().apply {
            provider = SocialProvider.VK
            success = true
            // Only a code has been received here, so no user id is known.
            userId = null
            accessToken = tokenJson
        }
        provider.listener?.onAuthResult(result, null)
    }

    override fun onFail(fail: VKIDAuthFail) {
        if (fail is VKIDAuthFail.Canceled) {
            provider.onError(AuthException("User has cancelled the job."))
        } else {
            // The VK failure description is kept as the cause.
            val errorMessage = fail.description
            provider.onError(AuthException("Failed to get results.", Exception(errorMessage)))
        }
    }
}
