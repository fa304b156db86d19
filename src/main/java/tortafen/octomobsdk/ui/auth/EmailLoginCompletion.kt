/*
 * Completes an email login from the server's AuthResponse in a fixed order: spinner hidden,
 * response saved, login state set to EMAIL with the typed email, analytics event sent, default
 * guest login started with the owner's secret key, and finally owner.onAuthSuccess called.
 */
package tortafen.octomobsdk.ui.auth

import android.view.View
import tortafen.octomobsdk.events.sendAnalyticEvent
import tortafen.octomobsdk.features.auth.GuestLogin
import tortafen.octomobsdk.network.response.auth.AuthResponse
import tortafen.octomobsdk.shared.LoginState
import tortafen.octomobsdk.shared.PrefSession
import tortafen.octomobsdk.shared.PrefUser

internal class EmailLoginCompletion(private val owner: AuthFragment) {

    fun complete(response: AuthResponse) {
        owner.binding?.progressBar?.visibility = View.GONE
        response.save()

        PrefUser.userHaveRealAccount = true
        PrefSession.loginState = LoginState.EMAIL
        PrefUser.platform = "Email"
        PrefUser.email = owner.binding?.etEmail?.text.toString()

        sendAnalyticEvent("osdk_user_auth_complete", mapOf("auth_method" to "email"))
        GuestLogin.loginAsGuestDefault(owner.auth.secretKey)
        owner.onAuthSuccess()
    }
}
