package tortafen.octomobsdk.network.interceptors

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response
import tortafen.octomobsdk.exceptions.ApiException

/**
 * Turns a non-2xx answer into an ApiException whose message is the answer's body (the
 * ErrorResponse JSON that the Deferred helpers parse), with the HTTP code and the request path.
 */
class CommonInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        if (response.isSuccessful) return response
        val body = response.use { it.body?.string() }
        throw ApiException(body, response.code, request.url.encodedPath)
    }
}
