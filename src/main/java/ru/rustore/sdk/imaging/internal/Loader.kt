package ru.rustore.sdk.imaging.internal

/**
 * Reaches the pipeline lazily, since the pipeline itself is built from the loader's repository.
 */
internal class Loader(val pipeline: Lazy<ImagePipeline>)
