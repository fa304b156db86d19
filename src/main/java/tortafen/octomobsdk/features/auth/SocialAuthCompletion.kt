package tortafen.octomobsdk.features.auth

import tortafen.authsocial.intenal.model.LoginResult
import tortafen.authsocial.intenal.model.SocialProvider
import tortafen.octomobsdk.events.sendAnalyticEvent
import tortafen.octomobsdk.network.response.auth.AuthResponse
import tortafen.octomobsdk.shared.LoginState
import tortafen.octomobsdk.shared.PrefSession
import tortafen.octomobsdk.shared.PrefUser

/**
 * Completion handler for [Auth]'s social-login success continuation: stores the
 * [AuthResponse], marks the user as having a real account, sets the session login state from
 * the social platform, fires the auth-complete event, then finishes the flow by logging into
 * the game data.
 */
internal class SocialAuthCompletion(
    private val socialData: LoginResult,
    private val providerName: String,
    private val auth: Auth
) {

    fun onResponse(response: AuthResponse) {
        response.save()
        PrefUser.userHaveRealAccount = true

        // Any platform not listed falls back to GUEST, though userHaveRealAccount is still set to
        // true.
        val platform = when(socialData.provider){
            SocialProvider.GOOGLE -> LoginState.GOOGLE
            SocialProvider.GOOGLE_PLAY -> LoginState.GOOGLE_PLAY
            SocialProvider.FACEBOOK -> LoginState.FACEBOOK
            SocialProvider.VK -> LoginState.VKONTAKTE
            SocialProvider.HUAWEI -> LoginState.HUAWEI
            else -> LoginState.GUEST
        }
        PrefSession.loginState = platform
        // The event reports providerName, not the mapped platform.
        sendAnalyticEvent("osdk_user_auth_complete", mapOf("auth_method" to providerName))
        // Ends in the same game-data login as the guest flow, so it shares that flow's
        // one-at-a-time guard.
        GuestLogin.loginAsGuest(callBack = auth.tortaFenCallback)
    }
}
