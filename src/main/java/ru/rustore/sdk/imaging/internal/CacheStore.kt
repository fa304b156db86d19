/*
 * Empty holder type produced by CacheStoreFactory and placed in ImagePipeline.
 */
package ru.rustore.sdk.imaging.internal

internal class CacheStore
