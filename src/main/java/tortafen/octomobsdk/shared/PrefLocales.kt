package tortafen.octomobsdk.shared

import com.chibatching.kotpref.KotprefModel
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * - PlatformName: (RU) Префы для Локалей
 */
object PrefLocales : KotprefModel() {
    /**
     * - PlatformName: (RU) Мап всех локалей
     */
    var localesMap by stringPref("")
    /**
     * - PlatformName: (RU) Время последнего апдейта локалей
     */
    var lastModifiedSince by stringPref("Wed, 21 Oct 2015 07:28:00 GMT")

    /**
     * Locale.US keeps day and month names in English whatever the device locale is. The pattern
     * covers the date and time part of the lastModifiedSince value, for example "Wed, 21 Oct 2015
     * 07:28:00".
     */
    internal val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US)

    /**
     * Without this line the formatter would use the device time zone, and times would no longer
     * line up with the GMT value stored in lastModifiedSince.
     */
    init {
        dateFormat.timeZone = TimeZone.getTimeZone("GMT")
    }
}
