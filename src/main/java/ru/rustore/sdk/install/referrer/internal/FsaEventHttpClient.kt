/*
 * Posts one serialized event to a fixed HTTPS endpoint with a token authorization header and
 * returns the URL, status code and response body. sendEvent serializes through the mapper,
 * configures the connection, writes the body, and then hands off to readResult. readResult reads
 * either the error stream or the normal stream. The connection is disconnected after reading, even
 * if reading throws. The hostname verifier accepts only the request URL's host, and only when the
 * default verifier also accepts it.
 */
package ru.rustore.sdk.install.referrer.internal

import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

internal class FsaEventHttpClient(
    private val fsaEventDtoSerializer: FsaEventJsonMapper = FsaEventJsonMapper(),
) {

    fun sendEvent(token: String, fsaEventDto: FsaEventDto): NetworkRequestResult {
        val serverUrl = URL("https://ads.example/fsa/")
        val payload = fsaEventDtoSerializer.toJson(fsaEventDto)

        val httpConnection = (serverUrl.openConnection() as HttpsURLConnection).apply {
            connectTimeout = CONNECTION_TIMEOUT
            readTimeout = READ_TIMEOUT
            // Set on each connection, so any host other than this request's host fails even if the
            // default verifier would accept it.
            hostnameVerifier = createHostnameVerifier(serverUrl)

            requestMethod = "POST"
            setRequestProperty("Authorization", "Token $token")
            doOutput = true
        }
        val postPayload = payload.toByteArray()
        // use closes the output stream once the body is written, and the response is only read
        // after that.
        httpConnection.outputStream.use { out ->
            out.write(postPayload)
            out.flush()
        }
        try {
            return readResult(httpConnection)
        } finally {
            httpConnection.disconnect()
        }
    }

    private fun readResult(httpConnection: HttpsURLConnection): NetworkRequestResult {
        val stream: InputStream = with(httpConnection) {
            // Responses with status 400 and above carry their body on errorStream, because
            // inputStream throws for them; a 404 body, for example, is read from errorStream.
            if (responseCode >= 400) {
                errorStream
            } else {
                inputStream
            }
        }
        stream.use { s ->
            val responseBody = InputStreamReader(s).use { reader -> reader.readText() }
            return with(httpConnection) {
                NetworkRequestResult(url, responseCode, responseBody)
            }
        }
    }

    private fun createHostnameVerifier(url: URL) = HostnameVerifier { hostname, session ->
        verifyHostname(url, hostname, session)
    }

    // Accepts only the request host, and only if its certificate matches it
    private fun verifyHostname(
        url: URL,
        hostname: String,
        session: SSLSession?,
    ): Boolean =
        hostname == url.host &&
            session != null &&
            HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)

    private companion object {
        // Both timeouts are in milliseconds, so each is 30 seconds.
        const val CONNECTION_TIMEOUT = 30_000
        const val READ_TIMEOUT = 30_000
    }
}
