/*
 * Signs a user in with Twitch through a web authorization page and turns the returned token into a
 * LoginResult for the listener. startSignIn makes a random state, fills the configured endpoint
 * template and hands the URL to the activity's startWebAuthorization. onActivityResult passes the
 * returned string to handleTokenResponse. That method checks the token and state, stores the token
 * in AccessTokenProvider and fetches the profile from the Helix users endpoint on a new thread.
 * The state field links the two steps: startSignIn must run first, and each response clears the
 * state, so it can be matched only once.
 */
package tortafen.authsocial.twitch

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.github.kittinunf.fuel.core.deserializers.StringDeserializer
import com.github.kittinunf.fuel.httpGet
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.security.SecureRandom
import java.util.Random
import tortafen.authsocial.AuthConfigs
import tortafen.authsocial.BaseAuthProvider
import tortafen.authsocial.intenal.exception.AuthException
import tortafen.authsocial.intenal.model.LoginResult
import tortafen.authsocial.intenal.model.SocialProvider
import tortafen.authsocial.intenal.oauth.AccessTokenProvider
import tortafen.authsocial.intenal.utils.rxResult
import tortafen.authsocial.intenal.webview.WebAuthActivity
import tortafen.common.extensions.JsonUtils
import org.json.JSONArray
import org.json.JSONObject

class TwitchAuthProvider(activity: FragmentActivity) : BaseAuthProvider(activity) {

    /**
     * Read lazily from AuthConfigs on first use; the cast throws if the config registered for
     * TWITCH is not a TwitchConfig.
     */
    val config: TwitchConfig by lazy {
        AuthConfigs.getConfig(SocialProvider.TWITCH) as TwitchConfig
    }

    /** The state sent with the authorization request; the redirect must return it unchanged. */
    private var state: String? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with other request codes are ignored entirely; a missing result extra is
        // replaced by an empty JSON object before parsing.
        if (resultCode == Activity.RESULT_OK && requestCode == WebAuthActivity.REQUEST_CODE) {
            val response = data!!.getStringExtra(WebAuthActivity.RESULT_EXTRA)
            handleTokenResponse(response ?: "{}")
        } else if (requestCode == WebAuthActivity.REQUEST_CODE && resultCode != Activity.RESULT_OK) {
            // Any non-OK result for the web request, including RESULT_CANCELED, is reported as a
            // cancellation.
            listener?.onAuthResult(null, AuthException("User has cancelled the job."))
        }
    }

    override fun startSignIn() {
        // Random state for the authorization request
        val random: Random = SecureRandom()
        // 22 characters from a 62-symbol alphabet give about 22 × 5.95 ≈ 131 bits of randomness.
        val builder = StringBuilder(22)
        for (i in 0 until 22) {
            builder.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"[random.nextInt(62)])
        }
        state = builder.toString()

        // The first three placeholders are matched ignoring case, while {state} must match
        // exactly, e.g. "...&state={state}" becomes "...&state=" followed by the 22 generated
        // characters.
        val url = config.authEndpoint!!.replace("{client_id}", config.clientId!!, true)
            .replace("{scope}", "user:read:email", true)
            .replace("{redirect_uri}", config.redirectEndpoint!!, true)
            .replace("{state}", state!!)

        // With no activity nothing opens, but the new state stays pending.
        activity?.startWebAuthorization(url, config.redirectEndpoint!!)
    }

    fun handleTokenResponse(response: String) {
        // Unparseable input ends the sign-in with an error before the state is touched.
        val tokenData: JSONObject? = JsonUtils.parseObject(response)
        if (tokenData == null) {
            listener?.onAuthResult(null, AuthException("Failed to get results."))
            return
        }

        val accessToken = JsonUtils.getString(tokenData, "access_token")
        // A response without the state of this provider's last request (forged or replayed) fails.
        val sentState = state.also { state = null }
        if (accessToken.isEmpty() || JsonUtils.getString(tokenData, "state") != sentState) {
            listener?.onAuthResult(null, AuthException("Failed to get results."))
            return
        }

        // The token is stored before the profile request, so it stays set even if that request
        // fails.
        AccessTokenProvider.accessToken = accessToken
        val authHeader: String = "Bearer $accessToken"
        // Runs on a new thread and delivers on the main thread, so listener calls happen on the UI
        // thread; the subscription is added to compositeDisposable below.
        val disposable = "https://api.twitch.tv/helix/users"
            .httpGet()
            .header("Authorization" to authHeader)
            .rxResult(StringDeserializer(Charsets.UTF_8))
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { result, error ->
                if (error != null || result.component1() == null) {
                    listener?.onAuthResult(null, AuthException("Failed to get results.", error))
                    return@subscribe
                }
                // component1 is the success value of the result, already checked non-null above.
                val body = result.component1()
                val responseObject = body?.let { JsonUtils.parseObject(it) }
                val data: JSONArray? = responseObject?.getJSONArray("data")
                if (data == null) {
                    listener?.onAuthResult(null, AuthException("Failed to get results."))
                    return@subscribe
                }

                // The profile is read from the first element of the response's data array.
                val user: JSONObject? = data.getJSONObject(0)
                if (user == null) {
                    listener?.onAuthResult(null, AuthException("Failed to get results."))
                    return@subscribe
                }

                val loginResult = LoginResult().apply {
                    success = true
                    provider = SocialProvider.TWITCH
                    userId = JsonUtils.getString(user, "id")
                    displayName = JsonUtils.getString(user, "display_name")
                    // Email depends on the user:read:email scope requested in startSignIn.
                    email = JsonUtils.getString(user, "email")
                    avatarUrl = JsonUtils.getString(user, "profile_image_url")
                    // this. selects the LoginResult property; the right side is the local token,
                    // because locals shadow receiver members inside apply.
                    this.accessToken = accessToken
                }
                listener?.onAuthResult(loginResult, null)
            }
        compositeDisposable.add(disposable)
    }
}
