/*
 * Wires two event pipelines, each a SharedPreferences store paired with a remote client. It also
 * wires job schedulers, an analytics reporter, an AdvInfo repository and a shared clock and
 * hasher, all handed to installReferrerComponents. Provider keeps a single graph and sends a
 * startup metric the first time it builds it. Callers go through Provider.getInstance, then read
 * installReferrerComponents or the two mappers.
 */
package ru.rustore.sdk.install.referrer.internal

import android.content.Context
import android.content.SharedPreferences
import ru.rustore.sdk.core.config.RuStoreInternalConfig
import ru.rustore.sdk.install.referrer.R
import ru.rustore.sdk.metrics.MetricsClient
import ru.vk.store.sdk.lib.install.referrer.aidl.AdvInfoSerializer
import ru.vk.store.sdk.lib.install.referrer.aidl.InstallReferrerSerializer
import java.io.InputStreamReader
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

/**
 * Lazy dependency graph: each component is built once, on first access, and then shared. For
 * example, metricsReporter is used both by installReferrerComponents and by the startup metric.
 */
internal class ReferrerComponents(
    private val context: Context,
) {

    /**
     * The sdkType comes from the internal config built from InstallReferrerConfig.params. It
     * reuses sha256Hasher, so both this reporter and Sha256Holder hash through one instance.
     */
    private val metricsReporter: AnalyticsSender by lazy {
        AnalyticsSender(
            context = context,
            metricsClient = MetricsClient.getInstance(context),
            sha256Provider = sha256Hasher,
            sdkType = RuStoreInternalConfig.create(InstallReferrerConfig.params).sdkType.value,
        )
    }

    /**
     * Reads AdvInfo through a connector that decodes binder replies with AdvInfoSerializer.
     */
    private val advInfoRepository: AdvInfoRepository by lazy {
        AdvInfoRepository(
            advInfoConnector = ReferrerConnector(
                context = context,
                binderSerializer = AdvInfoSerializer(),
            ),
        )
    }

    val installReferrerV2Mapper: InstallReferrerV2Mapper by lazy { InstallReferrerV2Mapper() }
    val installReferrerMapper: InstallReferrerMapper by lazy { InstallReferrerMapper() }
    /**
     * First access here builds most other lazies in this class. Both job schedulers are created
     * fresh inside this block rather than shared.
     */
    val installReferrerComponents: InstallReferrerComponents by lazy {
        InstallReferrerComponents(
            applicationContext = context,
            installReferrerSerializer = InstallReferrerSerializer(),
            formatPhoneNumberUseCase = FormatPhoneNumberUseCase(),
            sha256Holder = Sha256Holder(sha256Hasher),
            fsaRepository = fsaEventRepository,
            fsaEventSenderScheduler = FsaEventJobScheduler(context),
            analyticsSender = metricsReporter,
            advInfoRepository = advInfoRepository,
            vkrRepository = vkrRepository,
            vkrEventSenderScheduler = VkrEventJobScheduler(context),
            vkrConfigRepository = vkrAnalyticsConfig,
            currentTimeMillisRepository = currentTimeMillisRepository,
        )
    }

    /**
     * Events stored under this file name are found only while the name stays the same. Renaming it
     * leaves earlier events behind in the old file.
     */
    private val fsaSharedPreferences by lazy {
        context.getSharedPreferences("install_referrer_fsa_sp", Context.MODE_PRIVATE)
    }

    private val fsaStorage: FsaEventStorage by lazy {
        FsaEventStorage(
            sharedPreferences = fsaSharedPreferences,
            fsaEventDeserializer = FsaEventDeserializer
        )
    }

    /**
     * The ReferrerContext built here shares currentTimeMillisRepository with
     * installReferrerComponents, so both read time from one object.
     */
    private val fsaEventRepository: EventDependencies by lazy {
        EventDependencies(
            localDataSource = fsaStorage,
            remoteDataSource = fsaApiClient,
            referrerContext = ReferrerContext(context, currentTimeMillisRepository)
        )
    }

    /**
     * The mapper and HTTP client are created only for this API client and are reachable nowhere
     * else.
     */
    private val fsaApiClient: FsaApiClient by lazy {
        val mapper = FsaEventJsonMapper()
        val httpClient = FsaEventHttpClient(mapper)
        FsaApiClient(httpClient)
    }

    /**
     * A separate file from the other pipeline, so the two kinds of stored events never mix.
     */
    private val vkrSharedPreferences: SharedPreferences by lazy {
        context.getSharedPreferences("ru.rustore.sdk.install.referrer.vkr_proxy_events", Context.MODE_PRIVATE)
    }

    /**
     * The serializer is a singleton object. This lazy only returns it, and the same object goes to
     * both vkrStorage and the sender in vkrApiHolder.
     */
    private val vkrProxyEventSerializer: VkrProxyEventSerializer by lazy { VkrProxyEventSerializer }

    private val vkrStorage: VkrEventStorage by lazy {
        VkrEventStorage(vkrSharedPreferences, vkrProxyEventSerializer)
    }

    private val vkrRepository: ReferrerRepository by lazy {
        ReferrerRepository(vkrStorage, vkrApiHolder)
    }

    private val vkrEndpointProvider: VkrEndpointProvider by lazy { VkrEndpointProvider() }

    // Socket factory that trusts the certificates bundled as raw resources beside the platform ones.
    private val sslSocketFactory: SslSocketFactoryProvider by lazy {
        // The lazy only stores this provider. Reading the certificate resources and building the
        // SSLContext run in this block when the provider itself is called.
        SslSocketFactoryProvider {
            // Each resource is read fully as UTF-8 text, and use closes its stream. Empty results
            // are dropped before the trust manager is built.
            val certificates = listOf(
                R.raw.sdk_install_referrer_ministry_of_digital_root,
                R.raw.sdk_install_referrer_ministry_of_digital_sub_2024,
            ).map { resId ->
                context.resources.openRawResource(resId).use { stream ->
                    InputStreamReader(stream, Charsets.UTF_8).readText()
                }
            }.filter { it.isNotEmpty() }
            val trustManager = CertificateTrustManagerFactory.create(certificates)
            // Only trust managers are supplied. The null key managers and null SecureRandom leave
            // those to the provider's defaults.
            SSLContext.getInstance("TLSv1.2")
                .apply { init(null, arrayOf<TrustManager>(trustManager), null) }
                .socketFactory
        }
    }

    /**
     * The sender uses the shared serializer, the endpoint provider and a connection factory built
     * on the TLS socket factory above.
     */
    private val vkrApiHolder: VkrApiHolder by lazy {
        VkrApiHolder(
            vkrApi = VkrEventSender(
                vkrEndpointProvider = vkrEndpointProvider,
                vkrProxyEventSerializer = vkrProxyEventSerializer,
                connectionFactory = VkrConnectionFactory(sslSocketFactory),
            ),
        )
    }

    private val vkrAnalyticsConfig: VkrAnalyticsConfig by lazy {
        VkrAnalyticsConfig(context)
    }

    private val currentTimeMillisRepository: CurrentTimeMillisRepository by lazy {
        CurrentTimeMillisRepository()
    }

    private val sha256Hasher: Sha256Hasher by lazy {
        Sha256Hasher()
    }

    /**
     * Holds the process-wide graph and creates it on first request.
     */
    internal object Provider {

        @Volatile
        private var instance: ReferrerComponents? = null

        /**
         * The check and the creation both run under the lock on Provider, so concurrent first
         * calls build only one graph. On later calls the given context is ignored.
         */
        fun getInstance(applicationContext: Context): ReferrerComponents = synchronized(this) {
            instance ?: ReferrerComponents(
                context = applicationContext
            ).also {
                // The instance is stored before the metric is sent. If sending throws, the graph
                // is still kept and no second graph or metric follows.
                instance = it
                // This access forces metricsReporter, and through it sha256Hasher, to be built
                // while the graph is created. The metric map holds whatever addCommonParams adds
                // to it.
                it.metricsReporter.run {
                    sendMetric(
                        "SDKInfoNewImplementationTemporary",
                        buildMap<String, String> { addCommonParams(this) },
                    )
                }
            }
        }
    }
}
