package tortafen.octomobsdk.shared

import com.chibatching.kotpref.KotprefModel
import com.chibatching.kotpref.enumpref.enumValuePref
import java.util.Locale

/**
 * - PlatformName: (RU) Префы о игре
 */
object PrefGame : KotprefModel() {
    /**
     * - PlatformName: (RU) Id игры
     */
    var gameBundle by stringPref("")
    /**
     * Null until a URL is stored; there is no empty-string default here, unlike gameBundle.
     */
    var htmlGameUrl by nullableStringPref()


    /**
     * - PlatformName: (RU) Тип публикации: GOOGLE, HUAWEI, RUSTORE, XIAOMI, etc
     */
    var publishType by enumValuePref<PublishType>(PublishType.GOOGLE)


    
    /** JavaScript config */
    /**
     * - PlatformName: (RU) Ссылка на восстановление пароля (только для WebView JavaScript аутентификации)
     */
    var passwordRestoreURL by nullableStringPref()
    /**
     * - PlatformName: (RU) Разрешить авто-создание гостевого аккаунта
     * - Default: (RU) 1
     */
    var isAutoGuestAllowed by booleanPref(true)

    
    /**
     * - PlatformName: (RU) Разрешить системную кнопку "Назад" для открытых WebView
     * - Default: (RU) 1
     */
    var allowBackButtonForWebView by booleanPref(true)

    
    /**
     * - PlatformName: (RU) SSO | страничка с согласием и принятием условий договора на JavaScript версии
     * - Default: (RU) null
     */
    var agreementURL by nullableStringPref()

    /**
     * - PlatformName: (RU) Support Link
     * - Default: (RU) null
     */
    var supportURL by nullableStringPref()
    
    /**
     * - PlatformName: (RU) Community Link
     * - Default: (RU) null
     */
    var communityURL by nullableStringPref()


    
    /**
     * - PlatformName: (RU) Показывать или скрывать кнопку сервер (по умолчанию - да)
     * - Default: (RU) 1
     */
    var showBtServer by booleanPref(true)
    
    /**
     * - PlatformName: (RU) Показывать или скрывать кнопку выйти (по умолчанию - да)
     * - Default: (RU) 1
     */
    var showBtExit by booleanPref(true)
    
    /**
     * - PlatformName: (RU) Показывать или скрывать кнопку сменить аккаунт (по умолчанию - да)
     * - Default: (RU) 1
     */
    var showBtAuth by booleanPref(true)
    
    /**
     * - PlatformName: (RU) Показывать или скрывать кнопку показывать группу (по умолчанию - да)
     * - Default: (RU) 1
     */
    var showBtCommunity by booleanPref(true)
    
    /**
     * - PlatformName: (RU) Показывать или скрывать кнопку поддержка (по умолчанию - да)
     * - Default: (RU) 1
     */
    var showBtSupport by booleanPref(true)
    
    /**
     * - PlatformName: (RU) Цвет подложки в меню
     * - Default: (RU) #66000000
     */
    var bgColor by stringPref("#66000000")
    
    /**
     * - PlatformName: (RU) Показывать или скрывать кнопку buy (по умолчанию - да)
     * - Default: (RU) 1
     */
    var showBtBuy by booleanPref(true)

    
    // Floating Button
    
    /**
     * - PlatformName: (RU) Показывать или скрывать плавающую кнопку для открытия меню (по умолчанию - нет)
     * - Default: (RU) 0
     */
    var showFloatingButton: Boolean by booleanPref(false)
    /**
     * - PlatformName: (RU) Смещение плавающей пнопки по x, в %
     * - Default: (RU) 0
     */
    var fbXPercent: Int by intPref(0)
    /**
     * - PlatformName: (RU) Смещение плавающей пнопки по y, в %
     * - Default: (RU) 0
     */
    var fbYPercent: Int by intPref(0)

    /**
     * - PlatformName: (RU) ширина плавающей пнопки, в px
     * - Default: (RU) 0
     */
    var fbWidth: Int by intPref(0)
    /**
     * - PlatformName: (RU) высота плавающей пнопки, в px
     * - Default: (RU) 0
     */
    var fbHeight: Int by intPref(0)

    
    /** -- LANGs  */
    /**
     * - PlatformName: (RU) Текущий язык игрока
     */
    var currentLang by stringPref(Locale.getDefault().language)
    /**
     * - PlatformName: (RU) Список языков игрока
     */
    val supportedLangs by stringSetPref(emptySet())
    /**
     * - PlatformName: (RU) Текущйи страна игрока
     */
    val currentCounty by stringPref(context.resources.configuration.locale.country)
    /**
     * - PlatformName: (RU) Список IAP
     */
    var payablePacks by nullableStringPref()


    
    /**
     * - PlatformName: (RU) Ссылка на вебхук Xiaomi
     */
    var xiaomiWebHookURL: String? by nullableStringPref()
    /**
     * - PlatformName: (RU) Использовать или нет authToken при переходе на SupportLinks
     * - Default: (RU) 1
     */
    var useAuthToken4SupportLinks: Boolean by booleanPref(true)
    /**
     * - PlatformName: (RU) Использовать или нет authToken при переходе на CommunityLinks
     * - Default: (RU) 1
     */
    var useAuthToken4CommunityLinks: Boolean by booleanPref(true)


    /**
     * Maps the stored publish type to the platform name string. GOOGLE maps to "android", not
     * "google", and APPBAZAR maps to "app_bazar" with an underscore.
     */
    fun getPlatformName(): String {
        // The else branch catches every publish type not listed, so a new enum value maps to
        // "android_apk" until it gets its own branch here.
        return when(publishType) {
            PublishType.GOOGLE -> "android"
            PublishType.HUAWEI -> "huawei"
            PublishType.RUSTORE -> "rustore"
            PublishType.XIAOMI -> "xiaomi"
            PublishType.SAMSUNG -> "samsung"
            PublishType.APPBAZAR -> "app_bazar"
            PublishType.OPPO -> "oppo"
            else -> "android_apk"
        }
    }
}
