package tortafen.authsocial

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import io.reactivex.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import tortafen.authsocial.intenal.exception.AuthException
import tortafen.authsocial.intenal.webview.WebAuthActivity

/**
 * One social sign-in bound to an activity. The outcome goes to listener; activity results reach
 * the provider through onActivityResult.
 */
abstract class BaseAuthProvider(activity: FragmentActivity) {
    private val activityRef = WeakReference(activity)
    val activity: FragmentActivity? get() = activityRef.get()
    var listener: AuthListener? = null
    val compositeDisposable = CompositeDisposable()

    open fun startSignIn() {}

    abstract fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    fun onError(e: AuthException) {
        listener?.onAuthResult(null, e)
    }

    /**
     * Opens url in WebAuthActivity; the answer comes back for request code 105 once the page
     * navigates to redirectUri.
     */
    fun Activity.startWebAuthorization(url: String, redirectUri: String) {
        val intent = Intent(this, WebAuthActivity::class.java)
            .putExtra(WebAuthActivity.EXTRA_URL, url)
            .putExtra(WebAuthActivity.EXTRA_REDIRECT, redirectUri)
        startActivityForResult(intent, WebAuthActivity.REQUEST_CODE)
    }
}
