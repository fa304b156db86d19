/*
 * Thin holder around an LruCache whose keys and values may be of any type.
 */
package ru.rustore.sdk.imaging.internal

import android.util.LruCache

internal class MemoryCache(val lruCache: LruCache<Any, Any>)
