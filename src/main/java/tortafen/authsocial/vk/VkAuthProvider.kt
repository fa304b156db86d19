/*
 * Starts VK ID sign-in with PKCE and packs the returned authorization code for the caller.
 * startSignIn makes a fresh state and code verifier, derives the SHA-256 challenge, and passes
 * state and challenge to VKID.authorize with the shared callback. VkAuthCallback later calls
 * serializeToken, which joins the code and device id with the kept verifier and state into a Gson
 * JSON string encoded by JsonUtils. onActivityResult is empty, so results arrive only through the
 * callback.
 */
package tortafen.authsocial.vk

import android.content.Intent
import android.util.Base64
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.my.tracker.MyTracker
import com.vk.id.VKID
import com.vk.id.auth.AuthCodeData
import com.vk.id.auth.VKIDAuthParams
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import tortafen.authsocial.AuthConfigs
import tortafen.authsocial.BaseAuthProvider
import tortafen.authsocial.intenal.model.SocialProvider
import tortafen.common.extensions.JsonUtils

class VkAuthProvider(activity: FragmentActivity) : BaseAuthProvider(activity) {
    /**
     * Read lazily; the cast throws if the VK entry is not a VKConfig.
     */
    private val config: VKConfig by lazy {
        AuthConfigs.getConfig(SocialProvider.VK) as VKConfig
    }

    /**
     * A single callback per provider, holding a back-reference for listener and onError.
     */
    val callback = VkAuthCallback(this)

    // PKCE & State
    var state: String = ""
    /**
     * Kept after startSignIn because serializeToken reads codeVerifier and state when the
     * code arrives; a new authorization overwrites them.
     */
    var codeVerifier: String = ""
    /**
     * Base64url of the verifier's SHA-256 without padding: 32 digest bytes give 43 characters.
     */
    var codeChallenge: String = ""

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    override fun startSignIn() {
        val currentActivity = activity
        // Without an activity nothing starts and the previous state and verifier stay unchanged.
        if (currentActivity != null) {
            val secureRandom = SecureRandom().asKotlinRandom()
            state = (1..16).map { "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".random(secureRandom) }.joinToString("")

            // 64 characters from a 64-symbol alphabet give 6 bits each, 384 bits in all.
            codeVerifier = (1..64).map { "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_.".random(secureRandom) }.joinToString("")
            val bytes = codeVerifier.toByteArray(Charsets.US_ASCII)
            codeChallenge = Base64.encodeToString(
                MessageDigest.getInstance("SHA-256").digest(bytes),
                Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
            )

            // this@VkAuthProvider is needed because the builder has properties with the same
            // names.
            val params = VKIDAuthParams.Builder().apply {
                this.state = this@VkAuthProvider.state
                this.codeChallenge = this@VkAuthProvider.codeChallenge
            }.build()

            VKID.instance.authorize(currentActivity, callback, params)
        }
    }

    fun serializeToken(data: AuthCodeData): String? {
        // Reads the current fields, so it must follow the startSignIn whose code this is.
        val token = VKAccessToken(data.code, codeVerifier, data.deviceId, state)
        val raw = Gson().toJson(token)
        val encoded = JsonUtils.encode(raw)
        // Only a fixed message is logged, and only in MyTracker debug mode.
        if (MyTracker.isDebugMode()) Log.d("TortaFen.Auth", "VK accessToken received")
        return encoded
    }
}
