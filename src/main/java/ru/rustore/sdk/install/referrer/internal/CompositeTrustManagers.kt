/*
 * Exposes a single factory that builds an X509TrustManager from a list of signed certificates by
 * constructing CompositeX509TrustManagerApi24. Callers must handle the key store, algorithm and
 * certificate exceptions it declares.
 */
package ru.rustore.sdk.install.referrer.internal

import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import ru.rustore.sdk.install.referrer.internal.data.vkr.ssl.CompositeX509TrustManagerApi24

internal object CompositeTrustManagers {

    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun createTrustManager(signedCertificates: ArrayList<X509Certificate>): X509TrustManager =
        CompositeX509TrustManagerApi24(signedCertificates)

}
