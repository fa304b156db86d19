/*
 * Bundles the executor, cache store, repository, network client and main-thread scheduler that
 * image loading shares.
 */
package ru.rustore.sdk.imaging.internal

import java.util.concurrent.ThreadPoolExecutor

internal class ImagePipeline(
    val executor: ThreadPoolExecutor,
    val cacheStore: CacheStore,
    val imageRepository: ImageRepository,
    val networkClient: NetworkClient,
    val scheduler: Scheduler,
)
