package ru.rustore.sdk.imaging.internal

import java.security.cert.X509Certificate
import javax.net.ssl.TrustManager
import ru.rustore.sdk.install.referrer.internal.CompositeTrustManagers

internal object TrustManagers {

    /**
     * Trusts the platform's CAs plus any certificate in the list.
     */
    fun create(items: List<*>): TrustManager =
        CompositeTrustManagers.createTrustManager(ArrayList(items.filterIsInstance<X509Certificate>()))
}
