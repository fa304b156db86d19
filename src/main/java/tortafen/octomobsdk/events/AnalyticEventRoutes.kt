package tortafen.octomobsdk.events

/**
 * Event names with their own route: debug-only diagnostics, and events that go to AppsFlyer alone.
 */
object AnalyticEventRoutes {
    val debugOnly: Set<String> = setOf("osdk_dns_diag", "osdk_sdk_api_error")

    val appsflyerEvents: Set<String> = setOf(
        "osdk_session_alive_10s", "osdk_session_alive_30s", "osdk_session_alive_1m",
        "osdk_session_alive_5m", "osdk_session_alive_30m"
    )
}
