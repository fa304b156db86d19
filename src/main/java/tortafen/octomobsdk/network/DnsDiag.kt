/*
 * Collects DNS diagnostics by comparing the system resolver with a DNS-over-HTTPS lookup for a
 * given host and a fixed direct host. It adds VPN and DNS server details of the active network and
 * sends everything as one analytics event. runOnce is the entry point: it rate-limits itself, then
 * does the blocking lookups on an IO coroutine. The object also holds a static hostname-to-address
 * table used as fallback addresses.
 */
package tortafen.octomobsdk.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.google.gson.Gson
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tortafen.octomobsdk.TortaFen
import tortafen.octomobsdk.events.sendAnalyticEvent
import okhttp3.OkHttpClient
import okhttp3.Request

object DnsDiag {

    data class DohAnswer(val data: String?)
    /**
     * The property name matches the JSON key, so Gson maps it without annotations.
     */
    data class DohResponse(val Answer: List<DohAnswer>?)

    private const val DIRECT_HOST = "api-direct.example"

    private const val MIN_INTERVAL_MS = 10 * 60_000L

    /**
     * Time of the last accepted run; volatile so a call on another thread sees the update.
     */
    @Volatile
    private var lastRunMs = 0L

    internal val FALLBACK_IPS = mapOf(
        "api.example"        to "203.0.113.1",
        "api-stage.example"  to "203.0.113.2",
        "api-direct.example" to "203.0.113.3",
    )

    @Throws(UnknownHostException::class)
    internal fun fallbackAddresses(hostname: String): List<InetAddress>? =
        FALLBACK_IPS[hostname.lowercase()]?.let { listOf(InetAddress.getByName(it)) }

    @Throws(IOException::class)
    private fun dohResolve(host: String): String {
        // Connect and read each time out after 3 seconds; an IOException propagates and diagHost
        // reports it as doh_unreachable.
        val timeoutSecs = 3L
        val client = OkHttpClient.Builder()
            .connectTimeout(timeoutSecs, TimeUnit.SECONDS)
            .readTimeout(timeoutSecs, TimeUnit.SECONDS)
            .build()
        val req = Request.Builder()
            .url("https://dns.google/resolve?name=$host&type=A")
            .build()
        return client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            parseDohAnswer(body)
        }
    }

    /**
     * Returns the data values joined by commas, so two answers "a" and "b" give "a,b". No Answer
     * list gives "empty" and malformed JSON gives "parse_err", so it never throws.
     */
    internal fun parseDohAnswer(json: String): String {
        return try {
            val ans = Gson().fromJson(json, DohResponse::class.java)?.Answer
            if (ans.isNullOrEmpty()) "empty" else ans.joinToString(",") { it.data.orEmpty() }
        } catch (e: Throwable) {
            "parse_err"
        }
    }

    /**
     * VPN-активность и DNS системной сети.
     */
    private fun networkInfo(): Map<String, String> {
        val cm = TortaFen.getInstance().application.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return mapOf("vpn" to "no_cm")
        val active = cm.activeNetwork
        val caps = cm.getNetworkCapabilities(active)
        // With no active network the capabilities are null and vpn reads false.
        val vpn = caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)

        // Only the first two servers are reported; missing link properties give "?".
        val dnsSrv = cm.getLinkProperties(active)?.dnsServers
            ?.take(2)?.joinToString(",") { it.hostAddress.orEmpty() } ?: "?"

        // Private DNS через hidden-API, может упасть — guarded.
        val pdns = runCatching {
            Network::class.java.getMethod("getPrivateDnsSettings").invoke(active)
        }.getOrNull()?.toString() ?: "?"

        return mapOf("vpn" to vpn.toString(), "dns_srv" to dnsSrv, "pdns" to pdns)
    }

    /**
     * The prefix keeps the keys of different hosts apart when the maps are merged with +, where
     * later keys would overwrite earlier ones.
     */
    private fun diagHost(host: String, pfx: String): Map<String, String> {
        val dnsSys = runCatching {
            InetAddress.getAllByName(host).joinToString(",") { it.hostAddress.orEmpty() }
        }.fold({ it }, { "fail:${it.javaClass.simpleName}" })
        val dnsDoh = runCatching { dohResolve(host) }.fold({ it }, { "doh_unreachable" })
        return mapOf(
            "${pfx}host" to host,
            "${pfx}dns_sys" to dnsSys,
            "${pfx}dns_doh" to dnsDoh
        )
    }

    /**
     * Не чаще раза в [MIN_INTERVAL_MS] отправляет DNS-диагностику для [host],
     * [DIRECT_HOST] и сетевой среды устройства.
     */
    fun runOnce(host: String) {
        val now = Date().time
        if (now - lastRunMs < MIN_INTERVAL_MS) return
        // The timestamp is set before the work starts, so a run that later fails still blocks the
        // next one for ten minutes; the first call passes because lastRunMs starts at 0.
        lastRunMs = now

        CoroutineScope(Dispatchers.IO).launch {
            val fields = diagHost(host, "") +
                    diagHost(DIRECT_HOST, "direct_") +
                    networkInfo()
            sendAnalyticEvent("osdk_dns_diag", fields)
        }
    }
}
