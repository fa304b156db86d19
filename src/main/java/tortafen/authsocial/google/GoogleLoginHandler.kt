/*
 * Runs Google sign-in through a GoogleApiClient and turns the chosen account into a Firebase
 * login. startSignIn launches the sign-in intent, and the host must forward the activity result to
 * onActivityResult, which unpacks the account and hands it to signInWithAccount. That method
 * exchanges the account's ID token for a Firebase credential through FirebaseLoginUtils and
 * subscribes to the outcome. Every outcome reaches the listener's onAuthResult, either as a
 * LoginResult or as an AuthException. The API client and the GOOGLE config from AuthConfigs are
 * both built lazily on first use.
 */
package tortafen.authsocial.google

import android.content.Intent
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import io.reactivex.disposables.Disposable
import tortafen.authsocial.AuthConfigs
import tortafen.authsocial.BaseAuthProvider
import tortafen.authsocial.intenal.exception.AuthException
import tortafen.authsocial.intenal.model.LoginResult
import tortafen.authsocial.intenal.model.SocialProvider
import tortafen.authsocial.intenal.utils.FirebaseLoginUtils
import tortafen.octomobsdk.TortaFen

class GoogleLoginHandler(activity: FragmentActivity) : BaseAuthProvider(activity) {


    /**
     * Built on first access, normally in startSignIn. Building it also reads googleConfig, so the
     * config is loaded at that point, and enableAutoManage ties the client's connection to the
     * activity's lifecycle.
     */
    private val apiClient by lazy { buildApiClient(this, activity) }

    /**
     * Reassigned from the SDK on every signInWithAccount call, so it reflects the SDK's state at
     * the last sign-in.
     */
    var firebaseAuth: FirebaseAuth? = null

    private val googleConfig by lazy { loadGoogleConfig() }

    override fun startSignIn() {

        // Clearing the default account makes the account picker appear again instead of reusing
        // the last signed-in account.
        if (apiClient.isConnected) {
            apiClient.clearDefaultAccountAndReconnect()
        }


        // trigger pop up
        val authIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient)
        // If activity is null, nothing is launched and no result ever arrives.
        activity?.startActivityForResult(authIntent, GOOGLE_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.wtf("GoogleLogin", "requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data?.extras)

        if (requestCode == GOOGLE_REQUEST_CODE) {
            // getResult rethrows a failed task as ApiException, which the catch below maps to an
            // AuthException.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account = task.getResult(ApiException::class.java)
                Log.wtf("GoogleLogin", "account=" + account.id)
                signInWithAccount(account)
            } catch (e: ApiException) {
                e.printStackTrace()
                // Only DEVELOPER_ERROR_CODE is reported as an SHA-1 problem; every other ApiException
                // status is reported as a cancellation.
                val authException = if (e.statusCode == DEVELOPER_ERROR_CODE) {
                    AuthException("SHA-1 is wrong", e)
                }else AuthException("User has cancelled the job.", e)
                listener?.onAuthResult(null,authException)
            }
        }

    }

    /**
     * Exchanges the account's ID token for a Firebase credential. If the SDK has no FirebaseAuth,
     * nothing is subscribed and the listener gets an error.
     */
    fun signInWithAccount(account: GoogleSignInAccount) {
        // Read fresh on each call, so the null check below sees the SDK's current FirebaseAuth.
        firebaseAuth = TortaFen.getInstance()._auth.firebaseAuth

        // After the error is delivered, the let block below is skipped, so subscription stays null
        // and nothing is added.
        if (firebaseAuth == null) {
            Log.wtf("GoogleLogin", "FireBaseAuth is null !!!!")
            deliverError(AuthException("Failed to get results."))
        }
        var subscription: Disposable? = null


        // Only the ID token is used; the null second argument is the access token.
        val credential = GoogleAuthProvider.getCredential(account.idToken, null)

        firebaseAuth?.let {
            // The call's result is nullable; if it is null, nothing is subscribed.
            subscription = FirebaseLoginUtils.loginWithCredential(it, credential, activity, SocialProvider.GOOGLE)

                ?.subscribe(
                    { result -> deliverAccountResult(account, result) },
                    { throwable -> deliverError(throwable) }
                )
        }


        // Keeping the subscription in compositeDisposable groups it with the provider's other
        // subscriptions.
        subscription?.let {
            compositeDisposable.add(it)
        }
    }

    /**
     * Overwrites the Firebase result's idToken and id with the Google account's values, with null
     * becoming an empty string; for example, a null account.id gives id "".
     */
    private fun deliverAccountResult(account: GoogleSignInAccount, loginResult: LoginResult) {
        Log.wtf("GoogleLogin", "Login Result account=" + loginResult.id)
        loginResult.idToken = account.idToken ?: ""
        loginResult.id = account.id ?: ""
        listener?.onAuthResult(loginResult, null)


    }

    private fun deliverError(e: Throwable) {
        Log.wtf("GoogleLogin", "Login Result error")
        e.printStackTrace()
        // A null message falls back to "Failed to get results.", and the original throwable is
        // kept as the cause.
        val authException = AuthException(e.message ?: "Failed to get results.", e)
        listener?.onAuthResult(null, authException)

    }


    companion object {
        /**
         * Matched in onActivityResult so that results meant for other requests are ignored.
         */
        private const val GOOGLE_REQUEST_CODE = 19629
        private const val DEVELOPER_ERROR_CODE = 10

        private fun onConnectionFailed(connectionResult: ConnectionResult) {
        }


        private fun loadGoogleConfig(): GoogleConfig {
            return AuthConfigs.getConfig(SocialProvider.GOOGLE) as GoogleConfig
        }

        private fun buildApiClient(
            handler: GoogleLoginHandler,
            activity: FragmentActivity
        ): GoogleApiClient {
            // The ID token is always requested with the config's token, and the email is requested
            // only when the config asks for it.
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(handler.googleConfig.token)


            if (handler.googleConfig.requestEmail) {
                gso.requestEmail()
            }

            return GoogleApiClient.Builder(activity)
                .enableAutoManage(activity, ::onConnectionFailed)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso.build()).build()
        }
    }
}
