// Stand-in for the platform's backend (auth., core., misc. hosts), the game's config server
// (game-api.example) and the install-referrer event endpoints (ads.example, api.vendor.example): none can
// be had here. okhttp's mockwebserver serves them on 127.0.0.1, TLS on 443 (stubs/backend/server.p12, a
// certificate for the names in stubs/hosts, trusted through stubs/backend/trust.p12) and plain HTTP on 80.
// Every answer is computed from the request and the state kept in memory (BackendState).
package backend

import com.google.gson.Gson
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.Security
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import org.conscrypt.Conscrypt
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

object Backend {
    private const val PASSWORD = "backend"
    private val dir = File("stubs/backend")
    private val quiet = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.SEVERE }
    private var servers: Closeable? = null
    private val failures = mutableListOf<Triple<String, Int, Int?>>()

    /** Every request served, in order (tests read what reached the backend here while calls are added). */
    @JvmStatic
    val calls: MutableList<Call> = CopyOnWriteArrayList()

    /** Requests whose path contains this text get their connection closed unanswered. */
    @JvmStatic
    @Volatile
    var dropPath: String? = null

    /** Answers to requests whose path contains this text break off halfway through their body. */
    @JvmStatic
    @Volatile
    var cutBodyPath: String? = null

    @JvmStatic
    var state = BackendState()
        private set

    data class Call(val method: String, val host: String, val path: String, val body: String)

    /** Starts the servers once per JVM (again if another class loader's copy holds the ports). */
    @JvmStatic
    @Synchronized
    fun start(): Backend {
        val props = System.getProperties()
        if (servers != null && props["backend.servers"] === servers) return this
        (props["backend.servers"] as? Closeable)?.close()
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", File(dir, "trust.p12").absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        }
        val tls = server().apply {
            useHttps(sslContext().socketFactory, false)
            protocols = listOf(Protocol.HTTP_1_1)
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
        val plain = server().apply { start(InetAddress.getByName("127.0.0.1"), 80) }
        val both = Closeable { tls.shutdown(); plain.shutdown() }
        servers = both
        props["backend.servers"] = both
        return this
    }

    /** Forgets all accounts, sessions, orders, calls and hooks. */
    @JvmStatic
    @Synchronized
    fun reset() {
        state = BackendState()
        calls.clear()
        failures.clear()
        dropPath = null
        cutBodyPath = null
    }

    /** Makes every auth token issued so far expired: the next call with one gets 401. */
    @JvmStatic
    fun expireTokens() = synchronized(state) { state.expireTokens() }

    /** The next request whose path contains [path] answers [status] with the error body of [code]. */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun failNext(path: String, status: Int, code: Int? = status) {
        failures += Triple(path, status, code)
    }

    private fun server() = MockWebServer().apply { dispatcher = router }

    private fun sslContext(): SSLContext {
        val keys = KeyStore.getInstance("PKCS12")
        File(dir, "server.p12").inputStream().use { keys.load(it, PASSWORD.toCharArray()) }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        factory.init(keys, PASSWORD.toCharArray())
        // Conscrypt, as Robolectric's sandbox puts it first: the JDK's TLS breaks once it comes later.
        val provider = Security.getProvider("Conscrypt") ?: Conscrypt.newProvider()
        return SSLContext.getInstance("TLS", provider).apply { init(factory.keyManagers, null, null) }
    }

    private val router = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val host = (request.getHeader("Host") ?: "").substringBefore(':')
            val path = request.path ?: "/"
            val body = request.body.readUtf8()
            calls += Call(request.method ?: "", host, path, body)
            if (dropPath?.let { path.contains(it) } == true) {
                return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
            }
            val failure = synchronized(this@Backend) {
                failures.firstOrNull { path.contains(it.first) }?.also { failures.remove(it) }
            }
            if (failure != null) return error(Fail(failure.second, failure.third, "Failure set by the test"))
            return try {
                synchronized(state) { state.handle(Req(request, host, path, body)) }
            } catch (e: Fail) {
                error(e)
            } catch (e: RuntimeException) {
                error(Fail(400, 400, "Bad request: $e"))
            }.apply { if (cutBodyPath?.let { path.contains(it) } == true) setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) }
        }
    }

    private fun error(e: Fail) = MockResponse().setResponseCode(e.status)
        .setHeader("Content-Type", "application/json")
        .setBody(Gson().toJson(mapOf("error" to mapOf("code" to e.code, "msg" to e.message))))
}

/** An error answer: HTTP [status] with the body {"error":{"code":code,"msg":message}}. */
class Fail(val status: Int, val code: Int?, message: String) : Exception(message)
