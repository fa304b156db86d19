/*
 * Runs user sign-in for the SDK. It loads social-provider settings from stored preferences, or
 * fetches them from the config endpoint when none are stored, and registers them with AuthConfigs.
 * It initializes the Facebook and VK SDKs, then either starts a guest session or shows the auth
 * dialog. Provider results go from the listener installed by registerAuthCallbacks into
 * onLoginResult, which stores profile fields and posts a social login to the auth host; a merge
 * conflict prompts the user and resends with force set. The activity field must be assigned before
 * any dialog path runs, because those paths use it directly.
 */
package tortafen.octomobsdk.features.auth

import android.app.Application
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.facebook.FacebookSdk
import com.google.firebase.auth.FirebaseAuth
import com.vk.id.VKID
import io.reactivex.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import java.net.URI
import java.util.Date
import java.util.UUID
import tortafen.authsocial.AuthConfigs
import tortafen.authsocial.AuthListener
import tortafen.authsocial.SocialLoginConfigBuilder
import tortafen.authsocial.facebook.FacebookConfig
import tortafen.authsocial.facebook.FacebookProfilePictureSize
import tortafen.authsocial.google.GoogleConfig
import tortafen.authsocial.googleplayservices.GooglePlayConfig
import tortafen.authsocial.intenal.exception.AuthException
import tortafen.authsocial.intenal.model.LoginResult
import tortafen.authsocial.intenal.model.SocialConfig
import tortafen.authsocial.intenal.model.SocialProvider
import tortafen.authsocial.vk.VKConfig
import tortafen.common.extensions.launchSafelyWithErrorCallback
import tortafen.common.network.ApiError
import tortafen.common.network.showLoginProgressWarning
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.bringMainActivityToFront
import tortafen.octomobsdk.exceptions.ApiException
import tortafen.octomobsdk.exceptions.TortaFenException
import tortafen.octomobsdk.extensions.dismissAllDialogs
import tortafen.octomobsdk.extensions.showLogoutDialog
import tortafen.octomobsdk.extensions.InternetChecker
import tortafen.octomobsdk.extensions.unwrap
import tortafen.octomobsdk.features.analytics.Analytic
import tortafen.octomobsdk.events.sendAnalyticEvent
import tortafen.octomobsdk.isDebugMode
import tortafen.octomobsdk.network.DnsDiag
import tortafen.octomobsdk.network.TortafenApi
import tortafen.octomobsdk.network.request.SocialLoginRequest
import tortafen.octomobsdk.shared.LoginState
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.shared.PrefLocales
import tortafen.octomobsdk.shared.PrefSession
import tortafen.octomobsdk.shared.PrefUser
import tortafen.octomobsdk.ui.auth.AuthFragment

/**
 * Minimum gap, in milliseconds, between non-initial config requests; requestConfig compares it
 * with the time since lastConfigRequestTime, so 60_000 allows one such request per minute.
 */
private const val CONFIG_REQUEST_INTERVAL_MS = 60_000L

/**
 * The application builds provider configs and initializes the SDKs; tortaFenCallback is passed to
 * GuestLogin when checkSession renews the game session.
 */
class Auth(
    val application: Application,
    analytic: Analytic,
    val tortaFenCallback: TortaFen.TortaFenCallBack?
) {

    /**
     * Reading this before assignment throws UninitializedPropertyAccessException; initialize
     * checks isInitialized, but showAuthDialog, retryAuth and handleLoginError read it without a
     * check.
     */
    lateinit var activity: FragmentActivity
    var firebaseAuth: FirebaseAuth? = null
    /**
     * Receives the provider result once the server login has been started, or null when the
     * provider reports an error.
     */
    var loginCallback: ((LoginResult?) -> Unit)? = null
    /**
     * Replaced with a new instance each time initialize binds the activity and registers
     * callbacks.
     */
    var disposables: CompositeDisposable? = null
    var subscribed = false
    /**
     * Set once providers are registered and SDKs initialized; while true, initialize does nothing.
     */
    var socialConfigured = false
    var lastConfigRequestTime = 0L
    /**
     * Set when a config request starts and cleared in onConfigFailed; while set, only requests
     * with isInit bypass the block.
     */
    var configInProgress = false

    /**
     * Checks connectivity first and hands the result to showAuthDialog, which reports a failure
     * when offline.
     */
    fun auth() {
        InternetChecker { available -> showAuthDialog(available) }
    }

    /**
     * AuthConfigs.enable throws AuthException for a provider with no registered config; the other
     * three provider methods also catch it and report a TortaFenException with code 0 to the host
     * instead of rethrowing.
     */
    fun authFb() {
        try {
            AuthConfigs.enable(SocialProvider.FACEBOOK)
        } catch (e: AuthException) {
            Log.e("TortaFen.Auth", "Facebook auth is not configured!")
            TortaFen.getInstance().onUserAuthFailure(TortaFenException("Facebook auth is not configured!", 0))
        }
    }

    fun authGoogle() {
        try {
            AuthConfigs.enable(SocialProvider.GOOGLE)
        } catch (e: AuthException) {
            Log.e("TortaFen.Auth", "Google auth is not configured!")
            TortaFen.getInstance().onUserAuthFailure(TortaFenException("Google auth is not configured!", 0))
        }
    }

    fun authGooglePlay() {
        try {
            AuthConfigs.enable(SocialProvider.GOOGLE_PLAY)
        } catch (e: AuthException) {
            Log.e("TortaFen.Auth", "Google play auth is not configured!")
            TortaFen.getInstance().onUserAuthFailure(TortaFenException("Google play auth is not configured!", 0))
        }
    }


    fun authVk() {
        try {
            AuthConfigs.enable(SocialProvider.VK)
        } catch (e: AuthException) {
            Log.e("TortaFen.Auth", "Vkontakte auth is not configured!")
            TortaFen.getInstance().onUserAuthFailure(TortaFenException("Vkontakte auth is not configured!", 0))
        }
    }

    fun initialize() {
        if (!socialConfigured) {
            // Any one non-blank key or a positive vkKey is enough; for example, vkKey = 5 with
            // every string key blank still proceeds to configuration.
            val hasConfigKeys = !PrefUser.firebaseApiKey.isNullOrBlank() ||
                    !PrefUser.facebookKey.isNullOrBlank() ||
                    !PrefUser.googleOAuthWebId.isNullOrBlank() ||
                    PrefUser.vkKey > 0
            if (!hasConfigKeys) {
                // With no keys, the config is fetched first and socialConfigured stays false, so a
                // later initialize call can finish the setup.
                requestConfig(isInit = true)
                return
            }
            val configFactory = SocialLoginConfigBuilder(application)
            configureProviders(configFactory)
            // Set before the loop, because the Facebook and VK branches read the application from
            // this holder.
            AuthConfigs.applicationHolder.ref = WeakReference(application)
            AuthConfigs.configs.putAll(configFactory.providers)
            // Providers whose SDKs must be initialized up front
            for ((provider, config) in AuthConfigs.configs) {
                when (provider) {
                    SocialProvider.FACEBOOK -> {
                        val facebook = config as FacebookConfig
                        // The app id and the disabled auto-logging and advertiser-ID collection
                        // are applied before sdkInitialize, so initialization starts with these
                        // settings.
                        FacebookSdk.setApplicationId(facebook.appId)
                        FacebookSdk.setAutoLogAppEventsEnabled(false)
                        FacebookSdk.setAdvertiserIDCollectionEnabled(false)
                        FacebookSdk.sdkInitialize(AuthConfigs.applicationHolder.ref.get()!!)
                    }

                    SocialProvider.VK -> {
                        config as VKConfig
                        val app = AuthConfigs.applicationHolder.ref.get()
                        if (app != null) {
                            try {
                                // Reading VKID.instance fails when VKID has not been initialized
                                // yet, so init runs only once, even across repeated calls.
                                val existing = runCatching { VKID.instance }
                                if (!existing.isSuccess) {
                                    VKID.init(app)
                                }
                                if (TortaFen.getInstance().isDebugMode()) {
                                    VKID.logsEnabled = true
                                }
                                Log.d("TortaFen", "VKID initialized successfully")
                            } catch (e: Exception) {
                                Log.e("TortaFen", "Failed to initialize VKID", e)
                            }
                        }
                    }

                    else -> {}
                }
            }
            socialConfigured = true
            // Binding and listener registration happen here only if an activity was assigned
            // before initialize; subscribed keeps them from running twice.
            if (this::activity.isInitialized && !subscribed) {
                activity.also { activity ->
                    this.activity = activity
                    if (socialConfigured) {
                        AuthConfigs.bindActivity(activity)
                        disposables = CompositeDisposable()
                        registerAuthCallbacks(activity)
                        subscribed = true
                    }
                }
            }
            // With locales already stored, the session choice is made now; otherwise locales are
            // fetched first and continueAfterConfig makes the same choice.
            if (!PrefLocales.localesMap.isNullOrBlank()) {
                // A guest session is preferred when auto-guest is allowed and the user has no real
                // account; otherwise the dialog appears only if the user is not logged in.
                if (PrefGame.isAutoGuestAllowed && !PrefUser.userHaveRealAccount) {
                    ensureGuestSession()
                } else if (PrefSession.loginState == LoginState.NONE) {
                    auth()
                }
            } else {
                TortaFen.getInstance().updateLocales {
                    continueAfterConfig()
                }
            }
        }
    }

    /**
     * Asks the user to confirm through a dialog on the activity; logOut runs only on confirmation.
     */
    fun retryAuth() {
        activity.showLogoutDialog { confirmed ->
            if (confirmed) {
                logOut()
            }
        }
    }

    fun logOut() {
        // A new random client id gives the next session a different client identity.
        PrefUser.internalClientId = UUID.randomUUID().toString()
        // Tokens must be cleared before ensureGuestSession below, which returns early while
        // authToken is non-blank.
        PrefSession.authToken = null
        PrefSession.refreshToken = null
        PrefSession.loginState = LoginState.NONE
        PrefGame.htmlGameUrl = null
        TortaFen.getInstance().finishHTMLDialog()
        TortaFen.getInstance().tortaFenCallBack?.onUserLogOut()
        if (PrefGame.isAutoGuestAllowed && !PrefUser.userHaveRealAccount) {
            ensureGuestSession()
        } else {
            auth()
        }
    }

    /**
     * Read from the TortaFen instance on each access rather than stored here.
     */
    val secretKey get() = TortaFen.getInstance().secretKey

    /**
     * Key refresh after register: the config request, at most once per CONFIG_REQUEST_INTERVAL_MS.
     */
    fun updateKeys() = requestConfig(isInit = false)

    /**
     * Runs on every resume. With a stored session, the game data login runs again when forced or
     * when the game session has expired, so the host gets a fresh signature.
     */
    fun checkSession(force: Boolean) {
        // Without a stored token there is no session to renew.
        if (PrefSession.authToken.isNullOrBlank()) return
        // Age in seconds. For example, refreshed at 1000 with now 1500 gives 500; with gameExp 540
        // the threshold is 480, so the login reruns, 60 seconds before expiry.
        val age = Date().time / 1000 - PrefSession.lastGameSessionRefreshedInSecs
        if (force || age > PrefSession.gameExp - 60) GuestLogin.loginAsGuest(tortaFenCallback)
    }

    /**
     * Facebook is registered only when its key is present; Google, Google Play, VK and Huawei are
     * always registered.
     */
    private fun configureProviders(configFactory: SocialLoginConfigBuilder) {
        val id = PrefUser.facebookKey?.unwrap()
        if (!id.isNullOrBlank()) {
            val facebook = FacebookConfig()
            facebook.appId = id
            facebook.configureFacebook()
            configFactory.providers[SocialProvider.FACEBOOK] = facebook
        }

        val google = GoogleConfig()
        // A missing client token becomes an empty string, so the Google config is still
        // registered.
        google.token = PrefUser.firebaseClientTokenId?.unwrap() ?: ""
        google.configureGoogle()
        configFactory.providers[SocialProvider.GOOGLE] = google

        val googlePlay = GooglePlayConfig()
        googlePlay.configureGooglePlay()
        configFactory.providers[SocialProvider.GOOGLE_PLAY] = googlePlay

        PrefUser.vkKey
        val vk = VKConfig()
        vk.configureVk()
        configFactory.providers[SocialProvider.VK] = vk

        val huawei = SocialConfig()
        configFactory.providers[SocialProvider.HUAWEI] = huawei

        configFactory.emptySetup()
    }

    private fun continueAfterConfig() {
        if (PrefGame.isAutoGuestAllowed && !PrefUser.userHaveRealAccount) {
            ensureGuestSession()
        } else if (PrefSession.loginState == LoginState.NONE) {
            auth()
        }
    }

    /**
     * Initial requests skip both the in-progress check and the interval check; other requests need
     * no request in flight and at least CONFIG_REQUEST_INTERVAL_MS since lastConfigRequestTime.
     * For example, with lastConfigRequestTime at 0, any later time passes the interval check.
     */
    private fun requestConfig(isInit: Boolean) {
        if (!isInit && configInProgress) return
        if (!isInit) {
            val now = Date().time
            if (now - lastConfigRequestTime < CONFIG_REQUEST_INTERVAL_MS) return
        }
        configInProgress = true
        TortafenApi.withApi("https://core.") {
            sendConfigRequest(isInit, it)
        }
    }

    private fun SocialLoginConfigBuilder.emptySetup() {
        // Huawei needs no extra setup
    }

    private fun sendConfigRequest(isInit: Boolean, api: TortafenApi) {
        // Success goes to an AuthConfigHandler that carries this instance and isInit; every
        // failure goes to onConfigFailed.
        api.getKeys(bundle = PrefGame.gameBundle).launchSafelyWithErrorCallback(
            AuthConfigHandler(this, isInit)::onConfig,
            { onConfigFailed(it) }
        )
    }

    private fun onConfigFailed(exception: ApiException) {
        // Clearing the flag lets a later updateKeys call try again, subject to the interval.
        configInProgress = false
        sendAnalyticEvent(
            "osdk_sdk_config_failed",
            mapOf(
                "error_code" to (exception.code ?: -1),
                "error" to (exception.localizedMessage ?: "")
            )
        )

        // No error code: check DNS resolution of the config host
        if ((exception.code ?: -1) == -1) {
            // A null code counts as -1, so both trigger the DNS check.
            try {
                val baseUrl = "https://core." + TortaFen.getInstance().baseUrl
                // If the URI has no host, "unknown" is used; any throwable from the diagnostics is
                // swallowed, so the failure reporting below still runs.
                val host = URI(baseUrl).host ?: "unknown"
                DnsDiag.runOnce(host)
            } catch (e: Throwable) {
                // ignore
            }
        }
        TortaFen.getInstance().reportSdkInitFailure(exception.code)
        exception.printStackTrace()
        TortaFen.getInstance().onUserAuthFailure(exception)
    }

    /**
     * Does nothing while a token is stored; otherwise requests a guest login, and a successful
     * response goes to GuestAuthCompletion.
     */
    fun ensureGuestSession() {
        val token = PrefSession.authToken
        if (!token.isNullOrBlank()) return

        TortafenApi.withApi("https://auth.") { api ->
            api.authGuest().launchSafelyWithErrorCallback(
                GuestAuthCompletion(this)::onResponse,
                { onGuestAuthFailed(it) }
            )
        }
    }

    /**
     * Guest login failures are only logged and sent to analytics; unlike config failures,
     * onUserAuthFailure is not called.
     */
    private fun onGuestAuthFailed(exception: ApiException) {
        Log.e("TortaFen", exception.localizedMessage ?: "")
        sendAnalyticEvent(
            "auth_error_guest",
            exception.localizedMessage.toString()
        )
    }

    private fun showAuthDialog(available: Boolean) {
        if (available) {
            TortaFen.getInstance().bringMainActivityToFront()
            // The "Auth" tag finds an existing dialog, so at most one auth fragment is added
            // through this method.
            val previousAuth = activity.supportFragmentManager.findFragmentByTag("Auth") as? AuthFragment
            if (previousAuth != null) {
                Log.e("TortaFen.Auth", "Authorization dialog is already showing.")
            }
            else {
                // Other dialogs are closed before the auth fragment is added.
                activity.dismissAllDialogs()

                try {
                    val authFragment = AuthFragment()
                    authFragment.auth = this
                    val trans =  activity.supportFragmentManager.beginTransaction()
                    trans.add(authFragment, "Auth")
                    // Allows the commit even after the activity's state has been saved; an
                    // IllegalStateException from the transaction is caught and dropped.
                    trans.commitAllowingStateLoss()
                }
                catch (e: IllegalStateException) {
                }
            }
        } else {
            // Offline, no dialog is shown and the host gets a failure with code 0.
            Log.w("TortaFen.Auth", "Internet connection required")
            TortaFen.getInstance().onUserAuthFailure(TortaFenException("Internet connection required.", 0))
        }
    }

    private fun FacebookConfig.configureFacebook() {
        requestEmail = true
        avatarSize = FacebookProfilePictureSize.Large
        requestProfile = true
    }

    private fun GoogleConfig.configureGoogle() {
        requestIdToken = true
    }

    private fun GooglePlayConfig.configureGooglePlay() {
        // A missing web id leaves token null; both the ID token and the server auth code are
        // requested.
        token = PrefUser.googleOAuthWebId?.unwrap()
        requestIdToken = true
        requestServerAuthCode = true
    }

    private fun VKConfig.configureVk() {
        // No VK-specific options
    }

    /**
     * The activity is bound here only if no callbacks exist yet; one listener is then attached to
     * every non-null callback entry.
     */
    fun registerAuthCallbacks(activity: FragmentActivity?) {
        val onSuccess: (LoginResult) -> Unit = { onLoginResult(it) }
        val onFailure: (Throwable) -> Unit = { onLoginError(it) }
        val callbacks = AuthConfigs.callbacks
        if (callbacks.isEmpty() && activity != null) {
            AuthConfigs.bindActivity(activity)
        }
        val listener = AuthListener(onSuccess, onFailure)
        // mapValues builds a separate map, so the original can be cleared and refilled with the
        // same keys; null entries stay null.
        val newCallbacks = callbacks.mapValues { (_, value) ->
            value?.also {
                it.listener = listener
            }
        }
        callbacks.clear()
        callbacks.putAll(newCallbacks)
    }

    private fun onLoginResult(result: LoginResult) {
        if (TortaFen.getInstance().isDebugMode()) {
            Log.d("TortaFen.Auth", "result: $result")
        }
        // For a provider not matched below, both values stay the literal string "null" and are
        // sent as they are.
        var authPlatform: String = "null"
        var webClientId: String? = "null"
        val authData = SocialLoginRequest().apply {
            accessToken = result.accessToken
            externalId = result.externalId
        }

        when (result.provider) {
            SocialProvider.FACEBOOK -> {
                authPlatform = "fb"
                webClientId = PrefUser.authAppIdFb?.unwrap()
            }

            SocialProvider.VK -> {
                authPlatform = "vk.id2.0"
                webClientId = PrefUser.authAppIdVk?.unwrap()
            }

            SocialProvider.GOOGLE -> {
                authPlatform = "google"
                webClientId = PrefUser.authAppIdGoogle?.unwrap()
            }

            SocialProvider.GOOGLE_PLAY -> {
                authPlatform = "google_play"
                webClientId = PrefUser.authAppIdGooglePlay?.unwrap()
            }

            SocialProvider.HUAWEI -> {
                authPlatform = "huawei"
                webClientId = PrefUser.authAppIdHuawei?.unwrap()
            }

            else -> {}
        }

        // Profile fields are stored before the server call; the user name and the nickname both
        // come from displayName, and the birthday is always stored empty.
        val userIdSocial = result.externalId
        val platform = result.provider.name
        val userName = result.displayName
        val email = result.email
        val nikName = result.displayName
        val profilePic = result.avatarUrl
        val gender = result.gender
        val birthDay = ""

        PrefUser.userIdSocial = userIdSocial
        PrefUser.platform = platform
        PrefUser.userName = userName
        PrefUser.email = email
        PrefUser.userNikNameSocial = nikName
        PrefUser.profilePicture = profilePic
        PrefUser.gender = gender
        PrefUser.birthday = birthDay
        // The first attempt is sent with force false.
        sendSocialLogin(authData, false, webClientId, authPlatform, result)

        // Called right after the request is started, without waiting for the server response.
        loginCallback?.invoke(result)
    }

    private fun onLoginError(error: Throwable) {
        Log.d("TortaFen.Auth", "onError: ${error.message}")
        sendAnalyticEvent(
            "auth_error",
            error.message
        )

        // The callback gets null and the host gets the original throwable.
        loginCallback?.invoke(null)
        TortaFen.getInstance().onUserAuthFailure(error)
    }

    private fun sendSocialLogin(
        loginRequest: SocialLoginRequest,
        force: Boolean,
        webClientId: String?,
        authPlatform: String,
        loginResult: LoginResult
    ) {
        // Written into the request object, so a retry sends the same object with force changed.
        loginRequest.force = force

        TortafenApi.withApi("https://auth.") {
            postSocialLogin(loginRequest, webClientId, authPlatform, loginResult, it)
        }
    }

    private fun postSocialLogin(
        loginRequest: SocialLoginRequest,
        webClientId: String?,
        authPlatform: String,
        loginResult: LoginResult,
        api: TortafenApi
    ) {
        val apiCall = api.socialLogin(
            request = loginRequest,
            gamePlatformName = authPlatform,
            appId = webClientId ?: ""
        )

        // The error branch receives every original argument, so a merge conflict can resend the
        // same request.
        apiCall.launchSafelyWithErrorCallback(
            SocialAuthCompletion(loginResult, authPlatform, this)::onResponse,
            { handleLoginError(loginRequest, webClientId, authPlatform, loginResult, it) }
        )
    }

    private fun handleLoginError(
        loginRequest: SocialLoginRequest,
        webClientId: String?,
        authPlatform: String,
        loginResult: LoginResult,
        exception: ApiException
    ) {
        // On a merge conflict the user is asked; confirming resends the same request with force =
        // true, declining does nothing. Other errors are logged and reported as an auth failure.
        if (exception.code == ApiError.USER_MERGE_CONFLICT_CODE) {
            // The warning dialog returns the user's choice as a boolean to retrySocialLogin.
            activity.showLoginProgressWarning { retrySocialLogin(loginRequest, webClientId, authPlatform, loginResult, it) }
        } else {
            Log.e("TortaFen", exception.localizedMessage ?: "")
            TortaFen.getInstance().onUserAuthFailure(exception)
        }
    }

    private fun retrySocialLogin(
        loginRequest: SocialLoginRequest,
        webClientId: String?,
        authPlatform: String,
        loginResult: LoginResult,
        mergeAccountConfirm: Boolean
    ) {
        if (mergeAccountConfirm) {
            sendSocialLogin(loginRequest, true, webClientId, authPlatform, loginResult)
        }
    }

    companion object {
        /**
         * A companion property, so all Auth instances share one value; internal limits access to
         * this module.
         */
        internal var gameLoginInProgress: Boolean = false
    }
}
