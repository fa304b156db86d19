/*
 * Each call reads the current pipeline value from the given cache.
 */
package ru.rustore.sdk.imaging.internal

internal class ImageSource(private val cache: ImagingCache) : () -> ImagePipeline {
    override fun invoke() = cache.pipeline.value
}
