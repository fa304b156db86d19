/*
 * Signs in with Google Play Games sign-in options through a GoogleSignInClient and reports the
 * account straight to the listener, with no Firebase step. startSignIn launches the client's
 * sign-in intent, and the host must forward the activity result to onActivityResult, which unpacks
 * the account and passes it to deliverAccount to fill a LoginResult. The GOOGLE_PLAY config,
 * loaded lazily from AuthConfigs, decides whether an ID token, email and profile are requested.
 * Every reported outcome reaches onAuthResult, either as a LoginResult or as an AuthException.
 */
package tortafen.authsocial.googleplayservices

import android.content.Intent
import android.util.Log
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import tortafen.authsocial.AuthConfigs
import tortafen.authsocial.BaseAuthProvider
import tortafen.authsocial.intenal.exception.AuthException
import tortafen.authsocial.intenal.model.LoginResult
import tortafen.authsocial.intenal.model.SocialProvider

class GooglePlayLoginHandler(activity: FragmentActivity) : BaseAuthProvider(activity) {
    /**
     * Built on first use in startSignIn, and building it loads googleConfig.
     */
    private val signInClient by lazy { buildSignInClient(this, activity) }
    private val googleConfig by lazy { loadGooglePlayConfig() }

    override fun startSignIn() {
        // With a null activity, no intent is launched and the listener is never called.
        activity?.let {
            it.startActivityForResult(signInClient.signInIntent, GOOGLE_PLAY_REQUEST_CODE)

        }




    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == GOOGLE_PLAY_REQUEST_CODE) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)

            try {
                val account = task.getResult(ApiException::class.java)
                // A null account ends the flow without calling the listener.
                if (account != null) {
                    deliverAccount(account)
                }

            } catch (e: ApiException) {
                Log.e("GooglePlayLogin", e.statusCode.toString())
                e.printStackTrace()
                // SIGN_IN_CANCELLED_CODE is reported as a cancellation and any other status as a generic
                // failure; the ApiException is not attached as the cause.
                if (e.statusCode == SIGN_IN_CANCELLED_CODE) {
                    listener?.onAuthResult(null, AuthException("User has cancelled the job."))
                } else listener?.onAuthResult(
                    null,
                    AuthException("Failed to get results.")
                )
            }
        }
    }


    fun deliverAccount(account: GoogleSignInAccount) {
        val rootView = activity?.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) as? ViewGroup
        // Every string field falls back to "" when the account value is null; for example, a null
        // displayName gives displayName "". photoUrl fills both photoUrl and avatarUrl.
        val loginResult = LoginResult().also {
            it.provider = SocialProvider.GOOGLE_PLAY
            it.isLoggedIn = true
            it.idToken = account.idToken ?: ""
            it.id = account.id ?: ""
            it.displayName = account.displayName ?: ""
            it.photoUrl = account.photoUrl?.toString() ?: ""
            it.avatarUrl = account.photoUrl?.toString() ?: ""
            it.email = account.email ?: ""
            // Uses the name of the underlying android Account, or "" when there is none.
            it.accountName = account.account?.name ?: ""
            it.givenName = account.givenName ?: ""
            it.isActive = true
        }

        listener?.onAuthResult(loginResult, null)
    }

    companion object {
        /**
         * Checked in onActivityResult so that only this sign-in's result is handled.
         */
        private const val GOOGLE_PLAY_REQUEST_CODE = 9001

        // status code of a sign-in the user cancelled
        private const val SIGN_IN_CANCELLED_CODE = 12501

        private fun buildSignInClient(handler: GooglePlayLoginHandler, activity: FragmentActivity): GoogleSignInClient {
            val gso = GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)

            // The ID token is requested only for a non-blank token; otherwise the account carries
            // no ID token and idToken ends up "".
            if (!handler.googleConfig.token.isNullOrBlank()) {
                gso.requestIdToken(handler.googleConfig.token!!)
            }

            if (handler.googleConfig.requestEmail) {
                gso.requestEmail()
            }

            if (handler.googleConfig.requestProfile) {
                gso.requestProfile()
            }

            // Email and profile are added only when their config flags are set.
            return GoogleSignIn.getClient(activity, gso.build())
        }

        private fun loadGooglePlayConfig(): GooglePlayConfig {
            return AuthConfigs.getConfig(SocialProvider.GOOGLE_PLAY) as GooglePlayConfig
        }
    }

}
