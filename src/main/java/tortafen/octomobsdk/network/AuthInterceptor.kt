/*
 * Adds a bearer Authorization header to each outgoing request, reading the stored token anew for
 * every request so the latest saved token is the one sent.
 */
package tortafen.octomobsdk.network

import java.io.IOException
import tortafen.octomobsdk.shared.PrefSession
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AuthInterceptor: Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val sessionToken = PrefSession.authToken
        val originalRequest: Request = chain.request()
        val requestWithToken: Request = originalRequest.newBuilder()
            .addHeader("Authorization", "Bearer ${sessionToken ?: ""}")
            .build()

        return chain.proceed(requestWithToken)
    }
}
