/*
 * Adds identification headers to every outgoing request: internal and advertising client IDs,
 * client version and platform, several analytics SDK identifiers, the device's Android ID and the
 * system HTTP agent string. Values are read on each request, so IDs stored later appear on the
 * following calls.
 */
package tortafen.octomobsdk.network

import android.provider.Settings
import com.my.tracker.MyTracker
import java.io.IOException
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.shared.PrefAnalytics
import tortafen.octomobsdk.shared.PrefGame
import tortafen.octomobsdk.shared.PrefUser
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class HeaderInterceptor: Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {

        val originalRequest: Request = chain.request()
        val requestWithUserAgent: Request = originalRequest.newBuilder()
            .addHeader("Octo-Unique-User-ID", PrefUser.internalClientId?:"")
            .addHeader("Octo-Advertising-ID", PrefUser.adverstingClientId?:"")
            .addHeader("Octo-Client-Version", "1.7.53")
            .addHeader("Octo-Client-Platform", PrefGame.getPlatformName())
            .addHeader("Octo-AppsFlyer-ID", PrefAnalytics.appsFlyerId)
            .addHeader("Octo-MyTracker-Id", MyTracker.getInstanceId(TortaFen.getInstance().application))
            .addHeader("Octo-AppMetrica-DeviceId-Hash", PrefAnalytics.appMetricaDeviceIdHash?:"")
            .addHeader("Octo-Firebase-AppInstanceID", PrefAnalytics.appInstanceId)
            .addHeader("Octo-Device-ID", Settings.Secure.getString(TortaFen.getInstance().application.contentResolver, Settings.Secure.ANDROID_ID))
            .addHeader("User-Agent", System.getProperty("http.agent"))
            .build()

        return chain.proceed(requestWithUserAgent)
    }
}
