/*
 * Signs in with a Huawei account and reports the outcome as a LoginResult. startSignIn launches
 * the account service's sign-in intent, asking for an ID token and email, under request code 8888.
 * The host passes the result back through onActivityResult, which parses the account and fills the
 * result, using empty strings for missing fields.
 */
package tortafen.authsocial.huawei

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.huawei.hms.support.account.AccountAuthManager
import com.huawei.hms.support.account.request.AccountAuthParams
import com.huawei.hms.support.account.request.AccountAuthParamsHelper
import tortafen.authsocial.BaseAuthProvider
import tortafen.authsocial.intenal.exception.AuthException
import tortafen.authsocial.intenal.model.LoginResult
import tortafen.authsocial.intenal.model.SocialProvider

/**
 * Huawei account sign-in asking for an ID token; the account comes back as an activity result.
 */
class HuaweiAuthProvider(activity: FragmentActivity) : BaseAuthProvider(activity) {

    override fun startSignIn() {
        // Does nothing, silently, once the activity has been collected.
        val activity = activity ?: return
        val params = AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
            .setIdToken()
            .setEmail()
            .createParams()
        activity.startActivityForResult(AccountAuthManager.getService(activity, params).signInIntent, HUAWEI_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes belong to other providers and are ignored.
        if (requestCode != HUAWEI_REQUEST_CODE) return
        val task = AccountAuthManager.parseAuthResultFromIntent(data)
        // Any failure, not only a cancel, is reported with the cancel message and the task's
        // exception as cause.
        if (!task.isSuccessful) {
            listener?.onAuthResult(null, AuthException("User has cancelled the job.", task.exception))
            return
        }
        val account = task.result
        val loginResult = LoginResult().apply {
            provider = SocialProvider.HUAWEI
            success = true
            isLoggedIn = true
            id = account.openId ?: ""
            idToken = account.idToken ?: ""
            displayName = account.displayName ?: ""
            email = account.email ?: ""
            avatarUrl = account.avatarUriString ?: ""
            photoUrl = avatarUrl
        }
        listener?.onAuthResult(loginResult, null)
    }

    companion object {
        private const val HUAWEI_REQUEST_CODE = 8888
    }
}
