/*
 * Runs Facebook Login and turns its outcome into a LoginResult for the listener. startSignIn
 * builds the permission list and registers this object with LoginManager through callbackManager.
 * The host must route activity results into onActivityResult so that callbackManager can dispatch
 * onSuccess, onCancel or onError. On success, a Graph "me" request fetches the profile
 * asynchronously, and its callback reports either the filled result or an AuthException.
 */
package tortafen.authsocial.facebook

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import org.json.JSONObject
import tortafen.authsocial.AuthConfigs
import tortafen.authsocial.BaseAuthProvider
import tortafen.authsocial.intenal.exception.AuthException
import tortafen.authsocial.intenal.model.LoginResult
import tortafen.authsocial.intenal.model.SocialProvider

/**
 * Facebook Login with the permissions of FacebookConfig, then the profile from the Graph "me"
 * request.
 */
class FacebookAuthProvider(activity: FragmentActivity) : BaseAuthProvider(activity),
    FacebookCallback<com.facebook.login.LoginResult> {

    /**
     * Looked up on first use, so AuthConfigs must hold a FacebookConfig by then; otherwise
     * getConfig throws AuthException or the cast fails.
     */
    private val config by lazy { AuthConfigs.getConfig(SocialProvider.FACEBOOK) as FacebookConfig }
    private val callbackManager = CallbackManager.Factory.create()

    override fun startSignIn() {
        // The configured permissions come first, then email and public_profile when asked for;
        // e.g. [user_friends] with both flags gives [user_friends, email, public_profile].
        val permissions = config.permissions.map { it.toString() }.toMutableList()
        if (config.requestEmail) permissions += "email"
        if (config.requestProfile) permissions += "public_profile"
        val loginManager = LoginManager.getInstance()
        loginManager.registerCallback(callbackManager, this)
        // Without a live activity nothing starts and the listener hears nothing.
        activity?.let { loginManager.logIn(it, permissions) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSuccess(result: com.facebook.login.LoginResult) {
        val token = result.accessToken
        val request = GraphRequest.newMeRequest(token, object : GraphRequest.GraphJSONObjectCallback {
            override fun onCompleted(user: JSONObject?, response: GraphResponse?) {
                if (user == null) {
                    listener?.onAuthResult(null, AuthException("Failed to get results.", response?.error?.exception))
                    return
                }
                val loginResult = LoginResult().apply {
                    provider = SocialProvider.FACEBOOK
                    success = true
                    isLoggedIn = true
                    userId = token.userId
                    accessToken = token.token
                    displayName = user.optString("name")
                    email = user.optString("email")
                    // Empty when the response has no picture.data.url.
                    avatarUrl = user.optJSONObject("picture")?.optJSONObject("data")?.optString("url") ?: ""
                    photoUrl = avatarUrl
                }
                listener?.onAuthResult(loginResult, null)
            }
        })
        // The picture size is the enum name lowercased, so Large yields picture.type(large); any
        // extra profileFields are appended after a comma.
        val fields = "id,name,email,picture.type(${config.avatarSize.name.lowercase()})"
        request.parameters = Bundle().apply {
            putString("fields", if (config.profileFields.isBlank()) fields else "$fields,${config.profileFields}")
        }
        request.executeAsync()
    }

    override fun onCancel() {
        listener?.onAuthResult(null, AuthException("User has cancelled the job."))
    }

    override fun onError(error: FacebookException) {
        listener?.onAuthResult(null, AuthException("Failed to get results.", error))
    }
}
