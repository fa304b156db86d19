/*
 * Opens POST connections for JSON bodies, with 30-second connect and read timeouts and output
 * enabled. For HTTPS URLs it installs an SSL socket factory and a hostname verifier. The factory
 * comes lazily from the provider and is reused. The verifier accepts only the requested URL's
 * host, and that host must also pass the platform default verifier.
 */
package ru.rustore.sdk.install.referrer.internal

import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocketFactory

internal class VkrConnectionFactory(
    sslSocketFactoryProvider: SslSocketFactoryProvider,
) {
    /**
     * The provider runs only on first HTTPS use, and its factory is then shared by all later
     * connections from this instance.
     */
    private val sslSocketFactory: SSLSocketFactory by lazy {
        sslSocketFactoryProvider()
    }

    /**
     * A URL whose connection is not an HttpURLConnection fails the cast with ClassCastException.
     * No network traffic happens here.
     */
    fun openConnection(url: URL): HttpURLConnection =
        (url.openConnection() as HttpURLConnection).apply {
            if (this is HttpsURLConnection) {
                hostnameVerifier = createHostnameVerifier(url)
                sslSocketFactory = this@VkrConnectionFactory.sslSocketFactory
            }

            requestMethod = "POST"
            setRequestProperty("content-type", "application/json")
            connectTimeout = 30_000
            readTimeout = 30_000
            doOutput = true
        }

    companion object {
        private fun createHostnameVerifier(
            url: URL
        ): HostnameVerifier {
            return HostnameVerifier { hostname, session ->
                verifyHostname(url, hostname, session)
            }
        }

        /**
         * Example: for a URL with host a.test, a handshake presenting b.test fails the equality
         * check and never reaches the default verifier.
         */
        private fun verifyHostname(
            url: URL,
            hostname: String,
            session: SSLSession,
        ): Boolean = hostname == url.host &&
            HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
    }
}
