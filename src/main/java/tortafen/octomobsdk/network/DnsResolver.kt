package tortafen.octomobsdk.network

import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

/**
 * The system lookup; a host it cannot resolve falls back to DnsDiag's known addresses, if any.
 */
class DnsResolver : Dns {
    override fun lookup(hostname: String): List<InetAddress> = try {
        Dns.SYSTEM.lookup(hostname)
    } catch (e: UnknownHostException) {
        DnsDiag.fallbackAddresses(hostname) ?: throw e
    }
}
