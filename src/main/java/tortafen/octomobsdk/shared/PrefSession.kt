package tortafen.octomobsdk.shared

import com.chibatching.kotpref.KotprefModel
import com.chibatching.kotpref.enumpref.enumValuePref
import java.util.Date

/**
 * - PlatformName: (RU) Префы о сессии
 */
object PrefSession : KotprefModel() {
    /**
     * - PlatformName: (RU) Input 4 Login Api2. Result 4 Login(Api2) and Register(Api2). Input 4 RefreshToken Api2
     */
    var authToken: String? by nullableStringPref()
    /**
     * - PlatformName: (RU) Input 4 RefreshToken Api2. Result 4 Login(Api2) and Register(Api2)
     */
    var refreshToken: String? by nullableStringPref()
    /**
     * - PlatformName: (RU) Валидность AuthToken в секундах
     */
    var exp by longPref(0)
    /*CACHE*/
    /**
     * - PlatformName: (RU) Время когда последнй раз был обновлен токен
     */
    var lastAuthTokenRefreshedInSecs by longPref(Date().time / 1000)

    /**
     * - PlatformName: (RU) Состояние логина
     */
    var loginState by enumValuePref<LoginState>(LoginState.NONE)
    /**
     * - PlatformName: (RU) Id игры
     */
    var gameId by longPref()
    /**
     * - PlatformName: (RU) Id сервера
     */
    var gameServerId by longPref()
    /**
     * - PlatformName: (RU) Id сервера Внешний (44,45 ...)
     */
    var gameServerExternalId by nullableStringPref()
    /**
     * - PlatformName: (RU) Id игрока на сервере
     */
    var gameUserId by longPref()
    /**
     * - PlatformName: (RU) Id игрока глобальный на сервере
     */
    var gameUserGUID by longPref()
    /**
     * - PlatformName: (RU) Возраст игрока совершеннолетний=true
     */
    var gameIsAdult by booleanPref(true)
    /**
     * - PlatformName: (RU) Результат Login. Вход игрока на сервер. Результат авторизации. Использовать в REST API уровня сервера игры как header (Authorization)
     */
    var gameSessionKey: String? by nullableStringPref()
    /**
     * - PlatformName: (RU) УНИКАЛЬНЫЙ (для связки юзер-сервер). Результат SignJWT. JSON Web Signature (JWS). Usable: URL to inbox/messages, for quality control and comparison of session security parameters during user authentication
     */
    var gameSig: String? by nullableStringPref()
    /**
     * - PlatformName: (RU) Unix-time на сервере
     */
    var gameTs by intPref(0)
    /**
     * - PlatformName: (RU) Время жизни тикета (в секундах), обычно 3600 секунд
     */
    var gameExp by intPref(gameTs + 3600)
    /*CACHE*/
    /**
     * - PlatformName: (RU) Время когда последний раз был обновлен GameSessionKey
     */
    var lastGameSessionRefreshedInSecs by longPref(Date().time / 1000)

    /**
     * - PlatformName: (RU) При старте приложения и вызвав authLogin() должен сработать authApi2orUiListenerCallback() с непустым authToken=false
     * - Default: (RU) false
     */
    var enableLoginCallbackOnStart by booleanPref(false)

    /**
     * - PlatformName: (RU) Добытая ссылка на инбокс из H5/JS (для OnlyInbox)
     */
    var inboxURI by nullableStringPref()
    /**
     * - PlatformName: (RU) Добытый токен на инбокс из H5/JS (для OnlyInbox)
     */
    var inboxToken by nullableStringPref()






}
