/*
 * Declares the Retrofit endpoints of the game platform backend, each returning a Deferred that the
 * caller awaits inside a coroutine. Most path, query and header defaults are read from PrefGame,
 * PrefSession and PrefLocales at each call, so those stores must hold values before a caller
 * relies on a default. Every path starts with a slash, so Retrofit resolves it against the host of
 * the base URL and drops any path part the base URL carries. The companion Factory is how callers
 * reach the API: it hands a TortafenApi to a block, either through ApiClient.launchWithApi or
 * built on the spot.
 */
package tortafen.octomobsdk.network

import java.util.Locale

import kotlinx.coroutines.Deferred

import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.network.request.RegisterRequest
import tortafen.octomobsdk.network.request.SendLangRequest
import tortafen.octomobsdk.network.request.SocialLoginRequest
import tortafen.octomobsdk.network.request.SwitchLangRequest
import tortafen.octomobsdk.network.request.billing.BillingPingVerificationRequest
import tortafen.octomobsdk.network.request.billing.BillingSessionRequest
import tortafen.octomobsdk.network.request.billing.BillingTransactionRequest
import tortafen.octomobsdk.network.request.billing.BillingTransactionResponse
import tortafen.octomobsdk.network.request.jsinterface.EntranceRequest
import tortafen.octomobsdk.network.request.jsinterface.LevelUpRequest
import tortafen.octomobsdk.network.request.pushes.PushTokenUpdateRequest
import tortafen.octomobsdk.network.response.auth.AuthDataResponse
import tortafen.octomobsdk.network.response.auth.AuthResponse
import tortafen.octomobsdk.network.response.auth.JWTResponse
import tortafen.octomobsdk.network.response.billing.BillingSessionResponse
import tortafen.octomobsdk.network.response.billing.Pack
import tortafen.octomobsdk.network.response.gamedata.GameDataResponse
import tortafen.octomobsdk.network.response.locales.LangsResponse
import tortafen.octomobsdk.network.response.locales.LocalesResponse
import tortafen.octomobsdk.network.response.server.ChangeServerByExternalRequest
import tortafen.octomobsdk.network.response.server.ChangeServerRequest
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.shared.PrefLocales
import tortafen.octomobsdk.shared.PrefSession

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface TortafenApi {

    /**
     * Kotlin evaluates default arguments at every call, so the platform name reflects PrefGame at
     * that moment; bundleId has no default and must always be given.
     */
    @GET("/platforms/{platform}/apps/{app_id}")
    fun getGameData(
        @Path("platform") platform: String = PrefGame.getPlatformName(),
        @Path("app_id") bundleId: String): Deferred<GameDataResponse>

    @POST("/mobile/!secured!{platform}/exchange/jwt")
    fun getJWT(@Path("platform") platform: String = PrefGame.getPlatformName()): Deferred<JWTResponse>

    @GET("/platforms/!secured!{platform}/apps/!secured!{bundle}/keys")
    fun getKeys(
        @Path("platform") platform: String = PrefGame.getPlatformName(),
        @Path("bundle") bundle: String): Deferred<AuthDataResponse>

    /**
     * Because gameId follows defaulted parameters, a caller passing only gameId must name it, e.g.
     * initBillingSession(gameId = 42) posts a default BillingSessionRequest() for the current
     * platform.
     */
    @POST("/platforms/{platform}/games/{game_id}/payments/sessions")
    fun initBillingSession(
        @Path("platform") platform: String = PrefGame.getPlatformName(),
        @Body request: BillingSessionRequest = BillingSessionRequest(),
        @Path("game_id") gameId: Long
    ): Deferred<BillingSessionResponse>

    /**
     * Carries no platform segment; the payment session id is the only path value and is sent as a
     * plain string.
     */
    @POST("/payment-sessions/{pay_session_id}/transactions")
    fun createBillingTransaction(
        @Body request: BillingTransactionRequest,
        @Path("pay_session_id") payId: String
    ): Deferred<BillingTransactionResponse>

    /**
     * Response<Void> lets the caller check the HTTP status without any response body being parsed.
     */
    @POST("/platforms/{platform}/apps/{app_id}/payments/pingback")
    fun pingPaymentForVerification(
        @Path("platform") platform: String = PrefGame.getPlatformName(),
        @Body request: BillingPingVerificationRequest,
        @Path("app_id") appId: String
    ): Deferred<Response<Void>>

    /**
     * gamePlatformName and appId have no defaults and sit between defaulted parameters, so callers
     * pass them by name.
     */
    @POST("/mobile/!secured!{platform}/!secured!{bundle}/external_auth/!secured!{game_platform}/!secured!{app_id}")
    fun socialLogin(
        @Path("platform") platform: String=PrefGame. getPlatformName(),
        @Body request: SocialLoginRequest,
        @Path("game_platform") gamePlatformName: String,
        @Path("app_id") appId: String,
        @Path("bundle") bundle: String = PrefGame.gameBundle
    ): Deferred<AuthResponse>

    @POST("/mobile/!secured!{platform}/!secured!{bundle}/login")
    fun login(
        @Path("platform") platform: String = PrefGame.getPlatformName(),
        @Body request: RegisterRequest,
        @Path("bundle") bundle: String = PrefGame.gameBundle
    ): Deferred<AuthResponse>

    @POST("/mobile/!secured!{platform}/!secured!{bundle}/register")
    fun register(
        @Path("platform") platform: String = PrefGame.getPlatformName(),
        @Body request: RegisterRequest,
        @Path("bundle") bundle: String = PrefGame.gameBundle
    ): Deferred<AuthResponse>

    @POST("/mobile/!secured!{platform}/!secured!{bundle}/guest")
    fun authGuest(
        @Path("platform") platform: String = PrefGame.getPlatformName(),
        @Path("bundle") bundle: String = PrefGame.gameBundle,
        @Body request: SendLangRequest = SendLangRequest()
    ): Deferred<AuthResponse>

    /**
     * Unlike the login routes, the refresh token goes into the path rather than a body; Retrofit
     * URL-encodes path values unless told otherwise.
     */
    @POST("/mobile/{platform}/{bundle}/token/refresh/{refresh_token}")
    fun refreshToken(
        @Path("platform") platform: String = PrefGame.getPlatformName(),
        @Path("refresh_token") refreshToken: String,
        @Path("bundle") bundle: String = PrefGame.gameBundle
    ): Deferred<AuthResponse>

    @POST("/platforms/{platform}/apps/{app_id}/switch-lang")
    fun switchLang(
        @Path("platform") platform: String = PrefGame.getPlatformName(),
        @Path("app_id") appId: String = PrefGame.gameBundle,
        @Body request: SwitchLangRequest
    ): Deferred<LangsResponse>

    @POST("/platforms/!secured!{platform}/apps/!secured!{app_id}/push_token")
    fun updatePushesToken(
        @Path("platform") platform: String = PrefGame.getPlatformName(),
        @Path("app_id") appId: String = PrefGame.gameBundle,
        @Body request: PushTokenUpdateRequest
    ): Deferred<Any>

    /**
     * The user guid defaults to the string form of PrefSession.gameUserGUID as read at call time.
     */
    @POST("/platforms/{platform}/game-users/{game_user_guid}/nickname")
    fun gameEntrance(
        @Path("platform") platform: String = PrefGame.getPlatformName(),
        @Path("game_user_guid") userGuid: String = PrefSession.gameUserGUID.toString(),
        @Body request: EntranceRequest
    ): Deferred<Response<Void>>

    @POST("/platforms/{platform}/apps/{app_id}/games/{game_id}/select-server")
    fun changeServer(
        @Path("platform") platform: String = PrefGame.getPlatformName(),
        @Path("app_id") appId: String,
        @Path("game_id") gameId: String,
        @Body request: ChangeServerRequest
    ): Deferred<GameDataResponse>

    @POST("/platforms/{platform}/apps/{app_id}/games/{game_id}/select-server-by-external-id")
    fun changeServerByExternalId(
        @Path("platform") platform: String = PrefGame.getPlatformName(),
        @Path("app_id") appId: String,
        @Path("game_id") gameId: String,
        @Body request: ChangeServerByExternalRequest
    ): Deferred<GameDataResponse>

    /**
     * With no stored session key, the elvis fallback still sends session_key, with an empty value,
     * instead of leaving the parameter out.
     */
    @POST("/platforms/{platform}/game-users/{game_user_guid}/level")
    fun gameLevelUp(
        @Path("platform") platform: String = PrefGame.getPlatformName(),
        @Path("game_user_guid") game_user_guid: String = PrefSession.gameUserGUID.toString(),
        @Query("session_key") session_key: String = PrefSession.gameSessionKey ?: "",
        @Body request: LevelUpRequest
    ): Deferred<Response<Void>>

    /**
     * Both path values default to current preferences, so a bare heartBeat() call needs no
     * arguments.
     */
    @POST("/platforms/{platform}/games/{game_id}/heartbeat")
    fun heartBeat(
        @Path("platform") platform: String = PrefGame.getPlatformName(),
        @Path("game_id") game_id: String = PrefSession.gameId.toString()
    ): Deferred<Response<Void>>

    @GET("/api/packs")
    fun getPayablePacksV2(
        @Query("session_key") sessionKey: String? = PrefSession.gameSessionKey
    ): Deferred<List<Pack>>

    /**
     * Sends the stored timestamp as If-Modified-Since; the result is a map from string keys to one
     * LocalesResponse each.
     */
    @GET("/translations")
    fun getLocales(@Header("If-Modified-Since") ifModifiedSince: String=PrefLocales.lastModifiedSince): Deferred<Map<String, LocalesResponse>>

    /**
     * A GET whose locale query comes from the JVM default Locale in Locale.toString form, e.g.
     * "en_US" for English in the United States.
     */
    @GET("/platforms/!secured!{platform}/apps/!secured!{app_id}/locale")
    fun sendCurrentLocale(
        @Path("platform") platform: String = PrefGame.getPlatformName(),
        @Path("app_id") appId: String = PrefGame.gameBundle,
        @Query("locale") locale: String = Locale.getDefault().toString()
    ): Deferred<LangsResponse>

    /**
     * Every form hands the block to ApiClient.launchWithApi, except create: GuestLogin calls it
     * while launchWithApi still holds its permit, so it builds the API at once.
     */
    companion object Factory {
        // Defers to ApiClient.launchWithApi, which decides when block runs and which TortafenApi
        // instance it receives.
        fun withApi(baseUrlPrefix: String, block: (TortafenApi) -> Unit) = ApiClient.launchWithApi(baseUrlPrefix, block)
        // Same as withApi under another name, passing both arguments through unchanged.
        fun sendRequest(baseUrlPrefix: String, block: (TortafenApi) -> Unit) = withApi(baseUrlPrefix, block)
        // Runs block on the calling thread before returning, with a newly created Retrofit proxy
        // on every call.
        fun create(baseUrlPrefix: String, block: (TortafenApi) -> Unit) {
            // The prefix is prepended to TortaFen's baseUrl as plain text, so prefix "a" and
            // baseUrl "b.c/" yield "ab.c/".
            ApiClient.buildRetrofit(baseUrlPrefix + TortaFen.getInstance().baseUrl).create(TortafenApi::class.java).also(block)
        }
    }
}
