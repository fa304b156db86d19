/*
 * Creates a new NetworkClient over the captured Context on every invocation.
 */
package ru.rustore.sdk.imaging.internal

import android.content.Context

internal class NetworkClientFactory(private val context: Context) : () -> NetworkClient {
    override fun invoke() = NetworkClient(context)
}
