/*
 * Shared factory object returning a fresh CacheStore on every invocation.
 */
package ru.rustore.sdk.imaging.internal

internal class CacheStoreFactory : () -> CacheStore {
    override fun invoke() = CacheStore()

    companion object {
        val instance = CacheStoreFactory()
    }
}
