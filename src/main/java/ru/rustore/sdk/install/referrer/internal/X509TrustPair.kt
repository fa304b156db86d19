/*
 * Pairs a trust manager with an X509TrustManagerExtensions instance so both are passed together.
 */
package ru.rustore.sdk.install.referrer.internal

import android.net.http.X509TrustManagerExtensions
import javax.net.ssl.X509TrustManager

internal data class X509TrustPair(
    val trustManager: X509TrustManager,
    val trustExtensions: X509TrustManagerExtensions,
)
