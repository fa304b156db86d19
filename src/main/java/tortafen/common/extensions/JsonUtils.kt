/*
 * Small string and JSON helpers: JSON parsing and field reads that return null or an empty string
 * instead of throwing, hex SHA-256 digests, URL-safe unwrapped Base64, and regex patterns for
 * checking email addresses and free text.
 */
package tortafen.common.extensions

import android.util.Base64
import org.json.JSONObject
import java.security.MessageDigest
import java.util.regex.Pattern

fun String.toJsonObjectOrNull(): JSONObject? {
    return try {
        JSONObject(this)
    } catch (e: Exception) {
        null
    }
}

fun sha256Hex(input: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
    // Each byte becomes two lowercase hex digits, so the result is always 64 characters long.
    return bytes.joinToString("") { "%02x".format(it) }
}

fun String.base64Encode(): String {
    val bytes = toByteArray(charset("US-ASCII"))
    return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP)
}

fun JSONObject.getStringOrEmpty(name: String): String {
    var ret = ""
    try {
        ret = getString(name)
    } catch (e :Exception) {
    }
    return ret
}

val EMAIL_PATTERN: Pattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+")
val ALLOWED_TEXT_PATTERN: Pattern = Pattern.compile("^[a-zA-Z\\W\\d_]+$")

/**
 * The helpers above under the names their callers (Kotlin and Java) use.
 */
object JsonUtils {
    @JvmField
    val emailPattern: Pattern = EMAIL_PATTERN

    @JvmField
    val passwordPattern: Pattern = ALLOWED_TEXT_PATTERN

    @JvmStatic
    fun parseObject(s: String) = s.toJsonObjectOrNull()

    @JvmStatic
    fun getString(o: JSONObject, name: String) = o.getStringOrEmpty(name)

    @JvmStatic
    fun encode(s: String): String? = s.base64Encode()
}
