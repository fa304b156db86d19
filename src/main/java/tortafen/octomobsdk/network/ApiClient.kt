/*
 * Serializes SDK network calls. launchWithApi starts a main-thread coroutine and takes the single
 * semaphore permit. It then refreshes the auth token, logs in again as a guest if the game session
 * is near expiry, or calls straight away. Each path rebuilds the shared retrofit for the target
 * URL and hands a fresh TortafenApi to the caller's block. The permit is returned on the path
 * taken, so the next queued call waits until then. buildRetrofit assembles the OkHttp client and
 * is called again after tokens change.
 */
package tortafen.octomobsdk.network

import com.ihsanbal.logging.Level
import com.ihsanbal.logging.LoggingInterceptor
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import tortafen.common.extensions.launchSafelyWithErrorCallback
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.features.auth.GuestLogin
import tortafen.octomobsdk.isDebugMode
import tortafen.octomobsdk.network.interceptors.BaseInterceptor
import tortafen.octomobsdk.network.interceptors.CommonInterceptor
import tortafen.octomobsdk.shared.PrefSession
import okhttp3.OkHttpClient
import okhttp3.internal.platform.Platform
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object ApiClient {
    /**
     * Shared by every launch path and reassigned before each call; volatile so a thread reading it
     * sees the latest instance.
     */
    @Volatile
    var retrofit: Retrofit = buildRetrofit("https://auth.")

    // Serializes API setup so that only one token refresh or login runs at a time
    val semaphore = Semaphore(1)

    /**
     * Only the coroutine launch is synchronized; the body runs later, so ordering between calls
     * comes from the semaphore, not this lock.
     */
    @Synchronized
    internal fun launchWithApi(
        baseUrl: String,
        api: (TortafenApi) -> Unit
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            semaphore.acquire()
            val url =
                baseUrl + (TortaFen.getInstance()).baseUrl
            // Refresh the auth token when it is about to expire
            if (PrefSession.refreshToken != null && (Date().time / 1000 - PrefSession.lastAuthTokenRefreshedInSecs) > (PrefSession.exp - 60)) {
                // Reached when the seconds since the last refresh exceed exp minus 60, for example
                // exp 3600 with 3541 seconds elapsed. The refresh always goes to the auth host,
                // whatever baseUrl is.
                retrofit = buildRetrofit("https://auth." + (TortaFen.getInstance()).baseUrl)
                retrofit
                    .create(TortafenApi::class.java)
                    .refreshToken(refreshToken = PrefSession.refreshToken!!).launchSafelyWithErrorCallback(
                        block = { response ->
                            response.save()
                            semaphore.release()
                            GuestLogin.loginAsGuest { result ->
                                AuthResponseHandler.buildApi(url, api, result)
                            }
                        },
                        // A failed refresh still runs the call, so its result or error reaches the caller.
                        errorBack = { ApiCallLauncher.releaseOnError(it); AuthResponseHandler.buildApi(url, api, false) },
                    )
            } else if (PrefSession.gameSessionKey != null && ((Date().time / 1000 - PrefSession.lastGameSessionRefreshedInSecs) > (PrefSession.gameExp.toInt() - 60))) {
                // ApiCallLauncher.buildApi releases the permit once the guest login calls back and
                // the block has run.
                GuestLogin.loginAsGuest {
                    ApiCallLauncher.buildApi(url, api, it)
                }
            } else {
                // The block runs synchronously here, so releasing right after it lets the next
                // call in.
                retrofit = buildRetrofit(url)
                retrofit
                    .create(TortafenApi::class.java).also(api)
                semaphore.release()
            }
        }
    }

    fun buildRetrofit(baseUrl: String): Retrofit {
        val retrofitBuilder = Retrofit.Builder().baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(CoroutineCallAdapterFactory())

        val client = OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true).followSslRedirects(true).apply {
                addInterceptor(HeaderInterceptor())
                addInterceptor(BaseInterceptor())
                addInterceptor(CommonInterceptor())
                // Checked when the client is built, so a Retrofit built before a token is saved
                // lacks AuthInterceptor; rebuilding after login or refresh picks up the new token.
                if (!PrefSession.authToken.isNullOrBlank()) {
                    addInterceptor(AuthInterceptor())
                }

                val tortafen = TortaFen.getInstance()
                if (tortafen.isDebugMode()) {
                    addInterceptor(
                        LoggingInterceptor.Builder()
                            .loggable(tortafen.isDebugMode())
                            .setLevel(
                                Level.BASIC
                            )
                            .log(Platform.INFO)
                            .request("Request")
                            .response("Response")
                            .enableAndroidStudio_v3_LogsHack(true)
                            .build()
                    )
                }

                // Host lookups go through DnsResolver instead of OkHttp's default system resolver.
                dns(DnsResolver())
            }.build()

        return retrofitBuilder.client(client).build()
    }
}
