/*
 * Creates a new DataSource over the captured Context on every invocation.
 */
package ru.rustore.sdk.imaging.internal

import android.content.Context

internal class DataSourceFactory(private val context: Context) : () -> DataSource {
    override fun invoke() = DataSource(context)
}
