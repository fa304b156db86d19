package ru.rustore.sdk.install.referrer.internal

import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManager

internal object CertificateTrustManagerFactory {

    /**
     * Parses the PEM texts into certificates and wraps them in the composite trust manager.
     */
    fun create(certificates: List<String>): TrustManager {
        val factory = CertificateFactory.getInstance("X.509")
        val parsed = certificates.mapTo(ArrayList()) { pem ->
            factory.generateCertificate(pem.byteInputStream()) as X509Certificate
        }
        return CompositeTrustManagers.createTrustManager(parsed)
    }
}
