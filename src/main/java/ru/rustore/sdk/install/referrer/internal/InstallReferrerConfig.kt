package ru.rustore.sdk.install.referrer.internal

/**
 * Params this SDK gives the core config; none, so the SDK type is the core's default.
 */
internal object InstallReferrerConfig {
    val params: Map<String, Any> = emptyMap()
}
