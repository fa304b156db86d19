// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), not served here: only
// the members the project calls. signInWithCredential signs in the user named by the credential
// the run gave (the claims of a Google ID token, a JWT); without such claims it fails.
package com.google.firebase.auth

import android.net.Uri
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.json.JSONObject

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val claims = try {
            val payload = (credential as GoogleAuthCredential).idToken!!.split('.')[1]
            JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
        } catch (e: Exception) {
            return Tasks.forException(IllegalArgumentException("The supplied auth credential is malformed", e))
        }
        val uid = claims.optString("sub")
        if (uid.isEmpty()) return Tasks.forException(IllegalArgumentException("The credential names no user"))
        val user = FirebaseUser(
            uid,
            claims.optString("name").ifEmpty { null },
            claims.optString("email").ifEmpty { null },
            claims.optString("picture").ifEmpty { null }?.let { Uri.parse(it) }
        )
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instances = mutableMapOf<String, FirebaseAuth>()

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseAuth = instances.getOrPut(app.name) { FirebaseAuth() }
    }
}

abstract class AuthCredential

class GoogleAuthCredential internal constructor(val idToken: String?) : AuthCredential()

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = GoogleAuthCredential(idToken)
}

class AuthResult(val user: FirebaseUser?)

class FirebaseUser(val uid: String, val displayName: String?, val email: String?, val photoUrl: Uri?)
