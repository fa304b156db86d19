package tortafen.octomobsdk.network.interceptors

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Removes the literal "!secured!" markers that TortafenApi's paths carry, so they never reach the
 * server as text.
 */
class BaseInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val path = request.url.encodedPath
        if (!path.contains(SECURED_MARKER)) return chain.proceed(request)
        val url = request.url.newBuilder().encodedPath(path.replace(SECURED_MARKER, "")).build()
        return chain.proceed(request.newBuilder().url(url).build())
    }

    private companion object {
        const val SECURED_MARKER = "!secured!"
    }
}
