/*
 * Reports an error as an InstallReferrerProxyError metric, carrying the error message plus the
 * common SDK parameters.
 */
package ru.rustore.sdk.install.referrer.internal

internal class ErrorMetricsLambda(
    private val dependencies: InstallReferrerComponents
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        val params = mutableMapOf<String, String>()
        // A null message becomes an empty error_code.
        params["error_code"] = error.message.orEmpty()
        dependencies.analyticsSender.addCommonParams(params)
        dependencies.analyticsSender.sendMetric("InstallReferrerProxyError", params)
    }
}
