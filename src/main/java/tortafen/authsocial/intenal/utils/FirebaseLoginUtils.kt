/*
 * Signs in to Firebase with a provider's credential and emits the signed-in user as a LoginResult
 * through a Single. Sign-in starts each time the Single is subscribed, and the completion listener
 * emits either success or an error.
 */
package tortafen.authsocial.intenal.utils

import android.app.Activity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import io.reactivex.Single
import tortafen.authsocial.intenal.exception.AuthException
import tortafen.authsocial.intenal.model.LoginResult
import tortafen.authsocial.intenal.model.SocialProvider

/**
 * Signs in to Firebase with a provider credential and maps the Firebase user to a LoginResult.
 */
object FirebaseLoginUtils {
    fun loginWithCredential(
        auth: FirebaseAuth,
        credential: AuthCredential,
        activity: Activity?,
        provider: SocialProvider
    ): Single<LoginResult>? = Single.create { emitter ->
        val listener = OnCompleteListener<AuthResult> { task ->
            val user = if (task.isSuccessful) task.result?.user else null
            // A failed task, or one without a user, emits the task's exception, or a generic
            // AuthException when there is none.
            if (user == null) {
                emitter.onError(task.exception ?: AuthException("Failed to get results."))
                return@OnCompleteListener
            }
            emitter.onSuccess(LoginResult().apply {
                this.provider = provider
                success = true
                isLoggedIn = true
                id = user.uid
                displayName = user.displayName ?: ""
                email = user.email ?: ""
                photoUrl = user.photoUrl?.toString() ?: ""
                avatarUrl = photoUrl
            })
        }
        val task = auth.signInWithCredential(credential)
        // With an activity, the listener is scoped to it and removed when that activity stops.
        if (activity != null) task.addOnCompleteListener(activity, listener) else task.addOnCompleteListener(listener)
    }
}
