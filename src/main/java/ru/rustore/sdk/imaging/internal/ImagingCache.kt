/*
 * Lazily assembles the imaging components around one Context: each property builds its object on
 * first read, along with any other properties its initializer reads. Reading pipeline therefore
 * builds the executor, cache store, repository chain, network client and scheduler. The TLS socket
 * factory follows its own chain, from the installed-packages list to the trust manager.
 */
package ru.rustore.sdk.imaging.internal

import android.content.Context
import android.util.LruCache
import java.util.concurrent.ThreadPoolExecutor
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

internal class ImagingCache(context: Context) {

    companion object {

        /**
         * Volatile, so a value written on one thread is visible to reads on other threads.
         */
        @Volatile
        var instance: ImagingCache? = null
    }

    val lruCache: Lazy<LruCache<Any, Any>> =
        lazy(LruCacheFactory.instance)
    val executor: Lazy<ThreadPoolExecutor> =
        lazy(ExecutorFactory.instance)
    val cacheStore: Lazy<CacheStore> =
        lazy(CacheStoreFactory.instance)
    val memoryCache: Lazy<MemoryCache> =
        lazy { MemoryCache(lruCache.value) }
    val dataSource: Lazy<DataSource> =
        lazy(DataSourceFactory(context))
    val decoder: Lazy<Decoder> =
        lazy { Decoder(dataSource.value) }
    /**
     * Reads loader, which is declared below; this works because the lambda runs only on first
     * access, after construction has finished.
     */
    val imageRepository: Lazy<ImageRepository> =
        lazy { ImageRepository(memoryCache.value, decoder.value, loader.value) }
    val networkClient: Lazy<NetworkClient> =
        lazy(NetworkClientFactory(context))
    val scheduler: Lazy<Scheduler> =
        lazy(SchedulerFactory.instance)
    val loader: Lazy<Loader> =
        lazy { Loader(lazy(ImageSource(this))) }
    val installedPackages: Lazy<List<*>> =
        lazy(InstalledPackagesFactory(context))
    val trustManager: Lazy<TrustManager> =
        lazy { TrustManagers.create(installedPackages.value) }

    // TLS 1.2 socket factory that relies only on the trust manager above
    val sslSocketFactory: Lazy<SSLSocketFactory> = lazy {
        // Throws ClassCastException on first access if the trust manager is not an
        // X509TrustManager.
        val managers = arrayOf(trustManager.value as X509TrustManager)
        val sc = SSLContext.getInstance("TLSv1.2")
        sc.init(null, managers, null)
        sc.socketFactory
    }
    val pipeline: Lazy<ImagePipeline> = lazy {
        ImagePipeline(
            executor.value,
            cacheStore.value,
            imageRepository.value,
            networkClient.value,
            scheduler.value
        )
    }
}
