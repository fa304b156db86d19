/*
 * Sends a VKR proxy event to a fixed HTTPS endpoint. VkrProxyEventSerializer builds the JSON body,
 * and VkrConnectionFactory sets up the POST connection with its timeouts and TLS checks.
 */
package ru.rustore.sdk.install.referrer.internal

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal class VkrEventSender(
    private val vkrEndpointProvider: VkrEndpointProvider,
    private val vkrProxyEventSerializer: VkrProxyEventSerializer,
    private val connectionFactory: VkrConnectionFactory,
) {

    /**
     * Posts one event as a UTF-8 JSON body. Any status outside 200..299, or any IOException,
     * reaches the caller as VkrSendException.
     */
    fun sendEvent(event: VkrProxyEventDto) {
        // Declared outside try so that finally can disconnect whatever was opened, including after
        // a failure partway through.
        var connection: HttpURLConnection? = null
        try {
            val body = vkrProxyEventSerializer.serialize(event)
            connection = connectionFactory.openConnection(endpointUrl)

            connection.outputStream.use { os ->
                os.write(body.toByteArray(Charsets.UTF_8))
                os.flush()
            }

            // Reading responseCode completes the exchange and blocks until a response arrives or
            // the factory's 30-second read timeout hits.
            val responseCode = connection.responseCode
            // Example: 204 passes, while 302 or 500 throws VkrSendException carrying that code.
            if (responseCode !in 200..299) {
                throw VkrSendException("VKR API returned error code: $responseCode")
            }
        } catch (e: IOException) {
            throw VkrSendException(
                "Network error while sending VKR event: ${event.id}",
                e
            )
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Built once, on first use, for each sender instance.
     */
    private val endpointUrl: URL by lazy {
        URL("https://api.vendor.example/user-event-handler/v1/install_referer_event")
    }
}
