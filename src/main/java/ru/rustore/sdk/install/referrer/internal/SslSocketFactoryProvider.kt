/*
 * Single-method interface that supplies an SSLSocketFactory; a lambda can implement it.
 */
package ru.rustore.sdk.install.referrer.internal

import javax.net.ssl.SSLSocketFactory

internal fun interface SslSocketFactoryProvider {
    operator fun invoke(): SSLSocketFactory
}
