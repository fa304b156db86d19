/*
 * Each check walks the trust pairs in order, the platform default first and then a keystore of the
 * bundled certificates, and stops at the first pair that accepts. If every pair rejects, the last
 * CertificateException is rethrown. Server checks take the peer host from the socket's or engine's
 * handshake session when one is available. Client checks ignore the socket or engine and use the
 * plain trust manager. getAcceptedIssuers concatenates the issuers of both pairs.
 */
package ru.rustore.sdk.install.referrer.internal.data.vkr.ssl

import android.net.http.X509TrustManagerExtensions
import java.net.Socket
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager
import javax.net.ssl.X509TrustManager
import ru.rustore.sdk.install.referrer.internal.X509TrustPair

/**
 * Trusts a chain that either the platform's trust store or the given certificates accept. With a
 * known host, the check goes through X509TrustManagerExtensions so the platform's per-host
 * configuration applies.
 */
internal class CompositeX509TrustManagerApi24(
    signedCertificates: ArrayList<X509Certificate>,
) : X509ExtendedTrustManager() {

    /**
     * Exactly two pairs: the first from the default trust store, the second from an in-memory
     * keystore holding the given certificates.
     */
    private val trustPairs: List<X509TrustPair> = listOf(
        platformTrustManager(null),
        platformTrustManager(KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // Loading with null creates an empty keystore, which has to happen before any entry
            // can be set.
            load(null, null)
            // Entries are aliased by position, for example bundled_0 and bundled_1, so every alias
            // is unique.
            signedCertificates.forEachIndexed { index, certificate ->
                setCertificateEntry("bundled_$index", certificate)
            }
        }),
    ).map { X509TrustPair(it, X509TrustManagerExtensions(it)) }

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) =
        checkServer(chain, authType, null)

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket?) =
        checkServer(chain, authType, (socket as? SSLSocket)?.handshakeSession?.peerHost)

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine?) =
        checkServer(chain, authType, engine?.handshakeSession?.peerHost)

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
        anyAccepts { it.trustManager.checkClientTrusted(chain, authType) }

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket?) =
        checkClientTrusted(chain, authType)

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine?) =
        checkClientTrusted(chain, authType)

    override fun getAcceptedIssuers(): Array<X509Certificate> =
        trustPairs.flatMap { it.trustManager.acceptedIssuers.asList() }.toTypedArray()

    private fun checkServer(chain: Array<X509Certificate>, authType: String, host: String?) = anyAccepts {
        if (host == null) {
            it.trustManager.checkServerTrusted(chain, authType)
        } else {
            it.trustExtensions.checkServerTrusted(chain, authType, host)
        }
    }

    /**
     * Only CertificateException is caught; any other exception from a check escapes at once.
     */
    private fun anyAccepts(check: (X509TrustPair) -> Unit) {
        var failure: CertificateException? = null
        for (pair in trustPairs) {
            try {
                check(pair)
                return
            } catch (e: CertificateException) {
                failure = e
            }
        }
        // The fallback exception is used only if there are no pairs to try.
        throw failure ?: CertificateException("No trust manager")
    }

    private companion object {
        /**
         * A null keystore makes the factory use the platform's default store. first() throws if
         * the factory produces no X509TrustManager.
         */
        fun platformTrustManager(keyStore: KeyStore?): X509TrustManager =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(keyStore) }
                .trustManagers
                .filterIsInstance<X509TrustManager>()
                .first()
    }
}
