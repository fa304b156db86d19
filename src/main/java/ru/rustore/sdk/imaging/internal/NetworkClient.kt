/*
 * Holds the Context the network client was created with and has no behaviour.
 */
package ru.rustore.sdk.imaging.internal

import android.content.Context

internal class NetworkClient(val context: Context)
