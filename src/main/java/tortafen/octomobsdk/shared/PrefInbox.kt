package tortafen.octomobsdk.shared

import com.chibatching.kotpref.KotprefModel

/**
 * - PlatformName: (RU) Префы для Инбоксов
 */
object PrefInbox : KotprefModel() {
    /**
     * - PlatformName: (RU) Кол-во непрочитанных писем внутри инбокса
     * - Default: (RU) 0
     */
    var inboxUnreadCount by intPref(0)

    /**
     * - PlatformName: (RU) Ссылка на инбокс
     * - Default: (RU) null
     * The config stores it as PrefSession.inboxURI.
     */
    val inboxURL: String? get() = PrefSession.inboxURI

    /**
     * The value is stored as
     * given, with no check for negative numbers.
     */
    fun updateInboxUnreadCount(count: Int) {
        inboxUnreadCount = count
    }
}
