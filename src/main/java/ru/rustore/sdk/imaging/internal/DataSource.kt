/*
 * Holds the Context that Decoder reaches through its data source.
 */
package ru.rustore.sdk.imaging.internal

import android.content.Context

internal class DataSource(val context: Context)
