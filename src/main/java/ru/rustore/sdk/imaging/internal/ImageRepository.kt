/*
 * Groups the memory cache, decoder and loader used to obtain images.
 */
package ru.rustore.sdk.imaging.internal

internal class ImageRepository(
    val memoryCache: MemoryCache,
    val decoder: Decoder,
    val loader: Loader,
)
