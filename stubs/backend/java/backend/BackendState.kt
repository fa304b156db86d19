// Stand-in for the platform backend's logic (see Backend.kt): accounts (guest, email, social), tokens, game
// users, game sessions, servers, payment sessions and orders, kept in memory. Orders are never paid here.
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/** One request as the handlers read it. */
class Req(raw: RecordedRequest, val host: String, val path: String, val body: String) {
    val method = raw.method ?: ""
    val url: HttpUrl = raw.requestUrl!!
    val bearer = raw.getHeader("Authorization")?.removePrefix("Bearer")?.trim()
    val upgrade = raw.getHeader("Upgrade")
    val header: (String) -> String? = raw::getHeader
    val json: JsonObject = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: JsonObject()
    fun str(name: String): String? = json.get(name)?.takeUnless { it.isJsonNull }?.asString
    fun query(name: String): String? = url.queryParameter(name)
}

class BackendState {
    class Account(val id: Long, var guest: Boolean) {
        var email: String? = null
        var password: String? = null
        val socials = mutableSetOf<String>()
        var lang = "en"
        var locale: String? = null
    }

    class GameUser(val guid: Long, val account: Account, val gameId: Long, var serverId: Long) {
        val players = mutableMapOf<Long, Long>()
        var nickname: String? = null
        var level = 0
        var pushToken: String? = null
        var unread = 1
    }

    /** A Facebook user of the Graph stand-in; the run hands in its access token. */
    class FacebookUser(val id: String, val name: String, val email: String)

    class Server(val id: Long, val externalId: String, val name: String)
    class Pack(val id: Int, val sku: String, val amount: Double)
    class Token(val account: Account, var expires: Long)
    class GameSession(val user: GameUser, val expires: Long)
    class PaySession(val id: String, val user: GameUser, val pack: Pack?, val transit: String?)
    class Order(val id: Long, val session: PaySession, val pack: Pack, val nativePayments: Boolean) {
        var purchaseToken: String? = null
        var status = "created"
    }

    private val random = SecureRandom()
    private var nextId = 1000L
    val accounts = mutableListOf<Account>()
    val tokens = mutableMapOf<String, Token>()
    val refreshTokens = mutableMapOf<String, Account>()
    val oneTimeCodes = mutableMapOf<String, Account>()
    val games = mutableMapOf<String, Long>()
    val gameUsers = mutableListOf<GameUser>()
    val sessions = mutableMapOf<String, GameSession>()
    val signatures = mutableMapOf<String, GameUser>()
    val paySessions = mutableMapOf<String, PaySession>()
    val orders = mutableMapOf<Long, Order>()
    val referrerEvents = mutableListOf<JsonObject>()
    val devicePushTokens = mutableMapOf<String, String>()
    val facebookTokens = mutableMapOf<String, FacebookUser>()
    private val sockets = mutableListOf<Pair<GameUser, WebSocket>>()

    val servers = listOf(Server(1, "s1", "Server 1"), Server(2, "s2", "Server 2"))
    val packs = listOf(Pack(1, "gems_100", 0.99), Pack(2, "gems_500", 4.99), Pack(3, "gems_1200", 9.99))

    /** The game's HTML page, when the game is an HTML game (game data's html_game_url); a run's setting. */
    var htmlGameUrl: String? = null

    fun expireTokens() = tokens.values.forEach { it.expires = 0 }

    /** Signs [user] in at Facebook: the access token that names them at the Graph stand-in. */
    fun facebookToken(user: FacebookUser) = mint("fb").also { facebookTokens[it] = user }

    fun handle(q: Req): MockResponse {
        val kind = q.host.substringBefore('.').takeIf { it in setOf("auth", "core", "misc") } ?: q.host
        val key = "${q.method} $kind ${q.url.encodedPath}"
        for ((pattern, handler) in routes) {
            val match = pattern.matchEntire(key) ?: continue
            return handler(q, match.groupValues.drop(1))
        }
        throw Fail(404, 404, "No such endpoint: $key")
    }

    private fun route(pattern: String, handler: (Req, List<String>) -> MockResponse) =
        Regex(Regex.escape(pattern).replace("{}", "\\E([^/]+)\\Q")) to handler

    private val routes = listOf(
        route("POST auth /mobile/{}/{}/guest") { q, _ -> tokensFor(Account(nextId++, true).also { it.lang = q.str("lang") ?: "en"; accounts += it }) },
        route("POST auth /mobile/{}/{}/register") { q, _ -> register(q) },
        route("POST auth /mobile/{}/{}/login") { q, _ -> login(q) },
        route("POST auth /mobile/{}/{}/external_auth/{}/{}") { q, g -> social(q, g[2]) },
        route("POST auth /mobile/{}/{}/token/refresh/{}") { _, g ->
            tokensFor(refreshTokens.remove(g[2]) ?: throw Fail(401, 1225, "Unknown refresh token"))
        },
        route("POST auth /mobile/{}/exchange/jwt") { q, _ ->
            json(mapOf("one_time_code" to mint("otc").also { oneTimeCodes[it] = account(q) }))
        },
        route("GET auth /password-restore") { _, _ -> page("Password restore", "Send a restore link to your email.") },
        route("GET core /platforms/{}/apps/{}/keys") { q, _ -> json(config(q.host.substringAfter('.'))) },
        route("GET core /platforms/{}/apps/{}/locale") { q, _ ->
            current(q)?.locale = q.query("locale")
            json(mapOf("langs" to LANGS))
        },
        route("GET core /platforms/{}/apps/{}") { q, g -> json(gameData(gameUser(account(q), game(g[1])))) },
        route("POST core /platforms/{}/apps/{}/switch-lang") { q, _ ->
            val lang = q.str("lang")?.takeIf { it in LANGS } ?: throw Fail(400, 1001, "Unknown language")
            account(q).lang = lang
            json(mapOf("langs" to LANGS))
        },
        route("POST core /platforms/{}/apps/{}/games/{}/select-server") { q, g ->
            val id = q.json.get("server_id")?.asLong
            selectServer(q, g[2], servers.firstOrNull { it.id == id })
        },
        route("POST core /platforms/{}/apps/{}/games/{}/select-server-by-external-id") { q, g ->
            selectServer(q, g[2], servers.firstOrNull { it.externalId == q.str("external_id") })
        },
        route("POST core /platforms/{}/games/{}/heartbeat") { q, g -> ownUser(q, g[1].toLongOrNull()); empty() },
        route("POST core /platforms/{}/game-users/{}/nickname") { q, g ->
            guidUser(q, g[1]).nickname = q.str("nickname") ?: throw Fail(400, 1300, "No nickname")
            empty()
        },
        route("POST core /platforms/{}/game-users/{}/level") { q, g ->
            val session = session(q.query("session_key"))
            if (session.user.guid.toString() != g[1]) throw Fail(403, 1229, "Session of another user")
            session.user.level = q.json.get("level")?.asInt ?: throw Fail(400, 1300, "No level")
            empty()
        },
        route("GET core /api/packs") { q, _ ->
            q.query("session_key")?.let { session(it) }
            json(packs.map(::packJson))
        },
        route("POST core /platforms/{}/games/{}/payments/sessions") { q, g ->
            val user = ownUser(q, g[1].toLongOrNull())
            val options = q.json.getAsJsonObject("options")
            val sku = options?.get("sku")?.takeUnless { it.isJsonNull }?.asString
            val session = PaySession(mint("ps"), user, packs.firstOrNull { it.sku == sku }, options?.get("transit")?.toString())
            paySessions[session.id] = session
            json(mapOf("id" to session.id, "selected_pack" to session.pack?.let(::packJson)))
        },
        route("POST core /payment-sessions/{}/transactions") { q, g ->
            val session = paySessions[g[0]]?.takeIf { it.user.account == account(q) } ?: throw Fail(404, 404, "Unknown payment session")
            val pack = packs.firstOrNull { it.id == q.json.get("pack_id")?.asInt } ?: throw Fail(400, 1300, "Unknown pack")
            val order = Order(nextId++, session, pack, q.json.get("native_payments")?.asBoolean == true)
            orders[order.id] = order
            json(mapOf("id" to order.id))
        },
        route("POST core /platforms/{}/apps/{}/payments/pingback") { q, _ ->
            val order = orders[q.json.get("transaction_id")?.asLong]?.takeIf { it.session.user.account == account(q) }
                ?: throw Fail(404, 404, "Unknown transaction")
            order.purchaseToken = q.str("purchase_token") ?: throw Fail(400, 1300, "No purchase token")
            order.status = "pinged"
            empty()
        },
        route("GET core /api/v2/game-servers/window") { q, _ ->
            val user = session(q.query("session_key")).user
            page("Servers", servers.joinToString("") { s ->
                "<p><a href=\"server://${s.id}\">${s.name}${if (s.id == user.serverId) " (current)" else ""}</a></p>"
            })
        },
        route("GET core /payment-sessions/{}/window") { _, g ->
            val session = paySessions[g[0]] ?: throw Fail(404, 404, "Unknown payment session")
            page("Shop", packs.joinToString("") { p ->
                "<p><a href=\"buy://${p.sku}/${p.id}\">${p.sku}: ${p.amount} $CURRENCY${if (p == session.pack) " (selected)" else ""}</a></p>"
            })
        },
        route("GET core /pay-error") { _, _ -> page("Payment", "The payment did not go through.") },
        route("POST misc /platforms/{}/apps/{}/push_token") { q, _ ->
            val player = q.json.get("game_user_id")?.takeUnless { it.isJsonNull }?.asLong ?: 0
            val token = q.str("push_token") ?: throw Fail(400, 1300, "No push token")
            // Before the game-data login (no game user yet) the token is kept for the device.
            if (player <= 0) devicePushTokens[q.header("Octo-Device-ID") ?: ""] = token
            else (gameUsers.firstOrNull { it.account == account(q) && player in it.players.values }
                ?: throw Fail(404, 404, "Unknown game user")).pushToken = token
            json(emptyMap<String, String>())
        },
        route("GET misc /translations") { _, _ ->
            json(TRANSLATIONS).setHeader("Last-Modified", "Mon, 01 Jan 2024 00:00:00 GMT")
        },
        route("GET misc /inbox") { q, _ -> inbox(q) },
        route("GET misc /support") { q, _ -> linkPage("Support", q) },
        route("GET misc /community") { q, _ -> linkPage("Community", q) },
        route("GET misc /terms") { _, _ -> page("Terms", "Terms of use of the stand-in.") },
        route("POST game-api.example /common/init") { q, _ -> gameConfig(q) },
        route("POST ads.example /fsa/") { q, _ -> fsaEvent(q) },
        route("POST api.vendor.example /user-event-handler/v1/install_referer_event") { q, _ ->
            if (listOf("id", "view_id", "timestamp").any { q.str(it).isNullOrBlank() }) throw Fail(400, 400, "Missing event field")
            referrerEvents += q.json
            json(emptyMap<String, String>())
        },
        route("GET h5.billing.example /pay/") { _, _ -> page("Payment", "Web payment of the store stand-in (unpaid).") },
        route("GET graph.facebook.com /{}/me") { q, _ -> graphMe(q) },
    )

    private fun register(q: Req): MockResponse {
        val email = q.str("email") ?: ""
        val password = q.str("password") ?: ""
        if (!EMAIL.matches(email)) throw Fail(400, 1213, "Invalid email")
        if (password.length !in 6..20) throw Fail(400, 1211, "Password length")
        if (accounts.any { it.email.equals(email, true) }) throw Fail(400, 1201, "Account exists")
        val account = current(q)?.takeIf { it.guest } ?: Account(nextId++, false).also { accounts += it }
        account.guest = false
        account.email = email
        account.password = password
        return tokensFor(account)
    }

    private fun login(q: Req): MockResponse {
        val account = accounts.firstOrNull { it.email.equals(q.str("email"), true) } ?: throw Fail(400, 1222, "No such email")
        if (account.password != q.str("password")) throw Fail(400, 1220, "Wrong password")
        checkMerge(q, account)
        return tokensFor(account)
    }

    private fun social(q: Req, platform: String): MockResponse {
        val token = q.str("access_token")
        val id = q.str("external_id") ?: token?.let { vkCode(it) ?: it } ?: throw Fail(400, 1300, "No account id")
        val social = "$platform:$id"
        val known = accounts.firstOrNull { social in it.socials }
        if (known != null) {
            checkMerge(q, known)
            return tokensFor(known)
        }
        val account = current(q)?.takeIf { it.guest } ?: Account(nextId++, false).also { accounts += it }
        account.guest = false
        account.socials += social
        return tokensFor(account)
    }

    /** 1231: the signed-in guest has progress that signing into another account leaves behind. */
    private fun checkMerge(q: Req, target: Account) {
        val current = current(q) ?: return
        if (current != target && current.guest && gameUsers.any { it.account == current } && q.json.get("force")?.asBoolean != true) {
            throw Fail(409, 1231, "The current account has progress")
        }
    }

    /** VK ID sends URL-safe Base64 of {"code",...} and no external id: the code names the VK account. */
    private fun vkCode(token: String) = runCatching {
        JsonParser.parseString(String(Base64.getUrlDecoder().decode(token))).asJsonObject.get("code").asString
    }.getOrNull()

    private fun tokensFor(account: Account): MockResponse {
        val auth = mint("at")
        val refresh = mint("rt")
        tokens[auth] = Token(account, now() + TOKEN_EXP)
        refreshTokens[refresh] = account
        return json(mapOf("auth_token" to auth, "refresh_token" to refresh, "exp" to TOKEN_EXP))
    }

    /** The bearer's account, null without a token, 401 for an unknown or expired one. */
    private fun current(q: Req): Account? {
        val bearer = q.bearer?.takeIf { it.isNotEmpty() } ?: return null
        val token = tokens[bearer]?.takeIf { it.expires > now() } ?: throw Fail(401, 401, "Token expired")
        return token.account
    }

    private fun account(q: Req) = current(q) ?: throw Fail(401, 401, "Authorization required")

    private fun game(bundle: String) = games.getOrPut(bundle) { games.size + 1L }

    private fun gameUser(account: Account, gameId: Long) = gameUsers.firstOrNull { it.account == account && it.gameId == gameId }
        ?: GameUser(nextId++, account, gameId, servers.last().id).also { gameUsers += it }

    private fun ownUser(q: Req, gameId: Long?): GameUser {
        val account = account(q)
        return gameUsers.firstOrNull { it.account == account && it.gameId == gameId } ?: throw Fail(404, 404, "No game user")
    }

    private fun guidUser(q: Req, guid: String): GameUser {
        val account = account(q)
        return gameUsers.firstOrNull { it.guid.toString() == guid && it.account == account } ?: throw Fail(404, 404, "No game user")
    }

    /** 1229: the game session key is missing, unknown or expired. */
    private fun session(key: String?) = sessions[key]?.takeIf { it.expires > now() } ?: throw Fail(403, 1229, "Session error")

    private fun selectServer(q: Req, gameId: String, server: Server?): MockResponse {
        val user = ownUser(q, gameId.toLongOrNull())
        user.serverId = (server ?: throw Fail(404, 404, "Unknown server")).id
        return json(gameData(user))
    }

    private fun gameData(user: GameUser): Map<String, Any?> {
        val player = user.players.getOrPut(user.serverId) { nextId++ }
        val key = mint("sk")
        val sig = mint("sig")
        sessions[key] = GameSession(user, now() + GAME_EXP)
        signatures[sig] = user
        return mapOf(
            "game_id" to user.gameId, "server_id" to user.serverId,
            "server_external_id" to servers.first { it.id == user.serverId }.externalId,
            "user_id" to player, "user_guid" to user.guid, "is_adult" to true,
            "session_key" to key, "sig" to sig, "ts" to now(), "exp" to GAME_EXP, "html_game_url" to htmlGameUrl
        )
    }

    private fun packJson(p: Pack) = mapOf("id" to p.id, "pack_id" to p.sku, "price" to mapOf("currency" to CURRENCY, "amount" to p.amount))

    /** The inbox page marks the messages read; the socket on the same URL reports the unread count. */
    private fun inbox(q: Req): MockResponse {
        val user = signatures[q.query("token")] ?: throw Fail(403, 1229, "Unknown inbox token")
        if (q.upgrade.equals("websocket", true)) {
            return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    synchronized(this@BackendState) { sockets += user to webSocket }
                    webSocket.send(unreadJson(user))
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(1000, null)
                    synchronized(this@BackendState) { sockets.removeAll { it.second == webSocket } }
                }
            })
        }
        val unread = user.unread
        user.unread = 0
        synchronized(this) { sockets.filter { it.first == user }.forEach { it.second.send(unreadJson(user)) } }
        return page("Inbox", if (unread > 0) "<p>Welcome to the game!</p>" else "<p>No new messages.</p>")
    }

    private fun unreadJson(user: GameUser) = Gson().toJson(mapOf("unread" to user.unread))

    /** Support and community links carry a one-time code (mobile_code) that names the account. */
    private fun linkPage(title: String, q: Req): MockResponse {
        val account = oneTimeCodes.remove(q.query("mobile_code"))
        return page(title, if (account != null) "Account ${account.id}" else "Not signed in")
    }

    /** The game's config: sign = md5(signature + package + version + time + host) of a live game signature. */
    private fun gameConfig(q: Req): MockResponse {
        val signature = q.str("signature") ?: ""
        val text = signature + q.str("package_name") + q.str("version") + q.str("time") + q.host
        if (q.str("sign") != md5(text)) throw Fail(403, 403, "Bad sign")
        val user = signatures[signature] ?: throw Fail(403, 403, "Unknown signature")
        val server = servers.first { it.id == user.serverId }.externalId
        return json(mapOf("code" to 0, "data" to mapOf("baseurl" to "https://${q.host}/game/$server/", "Index" to "index.js", "Version" to GAME_VERSION)))
    }

    private fun fsaEvent(q: Req): MockResponse {
        val auth = q.header("Authorization") ?: ""
        if (!auth.startsWith("Token ") || auth.length <= 6) throw Fail(401, 401, "No token")
        if (q.str("phone_sha256")?.matches(Regex("[0-9a-f]{64}")) != true) throw Fail(400, 400, "Bad phone hash")
        if (q.str("partner").isNullOrBlank() || q.json.getAsJsonObject("event")?.get("customEventName") == null) throw Fail(400, 400, "No event")
        referrerEvents += q.json
        return json(emptyMap<String, String>())
    }

    /** Graph "me": the fields asked for of the user the access token names; OAuthException 190 for an unknown token. */
    private fun graphMe(q: Req): MockResponse {
        val user = facebookTokens[q.query("access_token")]
            ?: return json(mapOf("error" to mapOf("message" to "Invalid OAuth access token.", "type" to "OAuthException", "code" to 190))).setResponseCode(400)
        // The picture data here carries only a url on a fixed Graph path, whereas the Graph API's
        // picture data also gives height, width and is_silhouette and points at the image itself.
        val picture = mapOf("data" to mapOf("url" to "https://graph.facebook.com/${user.id}/picture"))
        val profile = mapOf("id" to user.id, "name" to user.name, "email" to user.email, "picture" to picture)
        // Field modifiers after a dot, as in picture.width(100), are dropped here, so the picture
        // comes back the same whatever size is asked; the Graph API applies them.
        val fields = (q.query("fields") ?: "id,name").split(',').map { it.substringBefore('.') }
        return json(profile.filterKeys { it in fields })
    }

    private fun mint(prefix: String) = prefix + "_" + ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun json(value: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(Gson().toJson(value))

    private fun empty() = MockResponse().setResponseCode(204)

    private fun page(title: String, body: String) = MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
        .setBody("<!DOCTYPE html><html><head><title>$title</title></head><body><h1>$title</h1>$body</body></html>")

    private fun config(base: String) = mapOf(
        "FirebaseApplicationId" to "1:100000000001:android:5a0e1f0d0c0b0a09",
        "FirebaseApiKey" to "AIzaSyA0000000000000000000000000000000",
        "firebaseProjectID" to "stand-in-project",
        "FirebaseClientTokenId" to GOOGLE_CLIENT, "googleOAuthWebId" to GOOGLE_CLIENT,
        "facebookKey" to "100000000000001", "vkKey" to "51000001",
        "authAppIdFb" to "100000000000001", "authAppIdGoogle" to GOOGLE_CLIENT, "authAppIdGooglePlay" to "100000000001",
        "authAppIdVk" to "51000001", "authAppIdHuawei" to "100000001",
        "amplitudeToken" to "standin-amplitude", "appsflyerToken" to "standin-appsflyer",
        "myTrackerTokenSDK" to "standin-mytracker", "mixpanelToken" to "standin-mixpanel",
        "appMetricaToken" to "00000000-0000-4000-8000-000000000001",
        "devToDevAppID" to "standin-devtodev", "devToDevSecretKey" to "standin-devtodev-secret",
        "showFBLoginButton" to true, "showGoogleLoginButton" to true, "showGooglePlayLoginButton" to true,
        "showHWLoginButton" to true, "showVKLoginButton" to true,
        "passwordRestoreURL" to "https://auth.$base/password-restore",
        "supportURL" to "https://misc.$base/support", "communityURL" to "https://misc.$base/community",
        "agreementURL" to "https://misc.$base/terms",
        "isAutoGuestAllowed" to true, "allowBackButtonForWebView" to true, "useNativePayments" to false, "enable_login_callback" to true,
        "fuck_gp" to mapOf("pay_error_fallback_url" to "https://core.$base/pay-error", "show_proceed_button" to true),
        "actions_menu" to mapOf("show_floating_button" to true, "fb_x_percent" to 90, "fb_y_percent" to 10, "fb_width" to 48, "fb_height" to 48),
        "inbox" to mapOf("url" to "https://misc.$base/inbox"),
        "rustore" to mapOf("application_id" to "standin-rustore-app", "deep_link_scheme" to "octoscheme"),
        "analytics" to mapOf("debug_events_enabled" to false),
    )

    private fun now() = System.currentTimeMillis() / 1000

    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        const val TOKEN_EXP = 3600L
        const val GAME_EXP = 3600
        const val CURRENCY = "USD"
        const val GAME_VERSION = "1.0.0"
        const val GOOGLE_CLIENT = "100000000001-standin.apps.googleusercontent.com"
        val LANGS = listOf("en", "ru")
        val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        val TRANSLATIONS = mapOf(
            "Account login" to mapOf("ru" to "Вход в аккаунт"),
            "Log in" to mapOf("ru" to "Войти"),
            "Log out" to mapOf("ru" to "Выйти"),
            "Create account" to mapOf("ru" to "Создать аккаунт"),
            "Sign in as a guest" to mapOf("ru" to "Войти как гость"),
            "Server selection" to mapOf("ru" to "Выбор сервера"),
            "Inbox" to mapOf("ru" to "Входящие"),
            "Support" to mapOf("ru" to "Поддержка"),
            "Quit game" to mapOf("ru" to "Выйти из игры"),
            "Warning!" to mapOf("ru" to "Внимание!"),
            "Continue" to mapOf("ru" to "Продолжить"),
            "Such account already exists." to mapOf("ru" to "Такой аккаунт уже существует."),
            "Incorrect password length (6-20 characters)." to mapOf("ru" to "Неверная длина пароля (6-20 символов)."),
            "Invalid email address." to mapOf("ru" to "Неверный адрес почты."),
            "Oops! Check email address or password." to mapOf("ru" to "Проверьте адрес почты или пароль."),
        )
    }
}
