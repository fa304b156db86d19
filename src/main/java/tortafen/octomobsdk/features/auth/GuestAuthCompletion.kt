package tortafen.octomobsdk.features.auth

import tortafen.octomobsdk.events.sendAnalyticEvent
import tortafen.octomobsdk.network.response.auth.AuthResponse
import tortafen.octomobsdk.shared.LoginState
import tortafen.octomobsdk.shared.PrefSession
import tortafen.octomobsdk.shared.PrefUser

/**
 * Completion handler for the guest auth request: stores the guest [AuthResponse], marks the
 * session/platform state, fires the auth-complete event, then finishes the flow by logging
 * into the game data.
 */
internal class GuestAuthCompletion(private val auth: Auth) {

    /**
     * Session state is written before the game login, which returns early unless an auth token is
     * stored.
     */
    fun onResponse(response: AuthResponse) {
        response.save()
        PrefSession.loginState = LoginState.GUEST
        PrefUser.platform = "Guest"
        sendAnalyticEvent("osdk_user_auth_complete", mapOf("auth_method" to "guest"))
        // No onComplete is passed, so only the callback sees the result.
        GuestLogin.loginAsGuest(callBack = auth.tortaFenCallback)
    }
}
