package tortafen.octomobsdk.features.auth

import tortafen.common.extensions.launchSafelyWithErrorCallback
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.events.sendAnalyticEvent
import tortafen.octomobsdk.exceptions.ApiException
import tortafen.octomobsdk.network.TortafenApi
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.shared.PrefSession

/**
 * Logs a stored session into the game: fetches the game data from the core server and stores
 * it, then prefetches the payable-pack products.
 */
internal object GuestLogin {
    /**
     * Error path of the game-data request: releases the login flag and reports the failure to
     * analytics; loginAsGuest then tells its callback.
     */
    private val onGuestAuthError: (ApiException) -> Unit = {
        Auth.gameLoginInProgress = false
        it.printStackTrace()
        sendAnalyticEvent("auth_error_guest", it.localizedMessage.toString())
    }

    /**
     * Does nothing but answer onComplete(false) when a login is already running or no auth token
     * is stored; ApiClient waits for onComplete before it goes on.
     */
    fun loginAsGuest(
        callBack: TortaFen.TortaFenCallBack? = null,
        onComplete: ((Boolean) -> Unit)? = null
    ) {
        // Only one login at a time, and only with a stored session token.
        if (Auth.gameLoginInProgress || PrefSession.authToken.isNullOrBlank()) {
            onComplete?.invoke(false)
            return
        }
        // Set before the request so overlapping calls are rejected; the success path and any
        // failure clear it, and any failure answers onComplete(false) (a 401 or 1229 answer never
        // reaches onError: it is routed to the token refresh or the log-out, which log in again and
        // wait for ApiClient's permit that onComplete returns).
        Auth.gameLoginInProgress = true

        TortafenApi.create("https://core.") { api ->
            val request = api.getGameData(bundleId = PrefGame.gameBundle)
            request.invokeOnCompletion { if (it != null) { Auth.gameLoginInProgress = false; onComplete?.invoke(false) } }
            request.launchSafelyWithErrorCallback(
                GameDataLoadedHandler(callBack, onComplete, api)::onLoaded,
                errorBack = { onGuestAuthError(it); callBack?.onUserAuthFailure(it) }
            )
        }
    }

    /**
     * The game data login after an email sign-in, reported to the host's callback.
     */
    fun loginAsGuestDefault(secretKey: String) = loginAsGuest(TortaFen.getInstance().tortaFenCallBack)
}

internal fun loginAsGuest(
    callBack: TortaFen.TortaFenCallBack? = null,
    onComplete: ((Boolean) -> Unit)? = null
) = GuestLogin.loginAsGuest(callBack, onComplete)
