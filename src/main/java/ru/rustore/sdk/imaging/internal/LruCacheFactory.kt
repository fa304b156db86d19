/*
 * Each call creates a new LruCache bounded at 100. Because sizeOf is not overridden, each entry
 * counts as one, so the cache holds at most 100 entries.
 */
package ru.rustore.sdk.imaging.internal

import android.util.LruCache

internal class LruCacheFactory : () -> LruCache<Any, Any> {
    override fun invoke() = LruCache<Any, Any>(MAX_ENTRIES)

    companion object {
        private const val MAX_ENTRIES = 100
        val instance = LruCacheFactory()
    }
}
