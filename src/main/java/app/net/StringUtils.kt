/*
 * String helpers: Base64 encoding and decoding with Android's Base64 in NO_WRAP mode, a log tag
 * prefix, SHA-256 hex digests, and parsers that turn dotted version text into single Int codes
 * (major * 1_000_000 + minor * 1_000 + patch), so that versions and ranges compare as plain
 * numbers. The range parsers return a Pair of codes, or null when the text does not match.
 */
package app.net

import android.util.Base64
import java.security.MessageDigest

fun String.encodeBase64() = Base64.encodeToString(toByteArray(), Base64.NO_WRAP)

fun String.decodeBase64(): String = String(Base64.decode(toByteArray(), Base64.NO_WRAP))

fun String.withManagerTag() = "[Exception Manager]: $this"

// Encodes "major.minor.patch..." as major * 1_000_000 + minor * 1_000 + patch, or -1 if it does not match
fun String.parseVersionCode() =
    Regex("(\\d+).(\\d+).(\\d+).*")
        .matchEntire(this)
        ?.run {
            // A group too large for Int becomes 0 instead of failing, so "1.2.3" gives 1_002_003.
            groups[1]?.value?.toIntOrNull()
                .let { groups[1]?.value?.toIntOrNull() ?: 0 }.times(1_000_000) +
            groups[2]?.value?.toIntOrNull()
                .let { groups[2]?.value?.toIntOrNull() ?: 0 }.times(1_000) +
            groups[3]?.value?.toIntOrNull().let { groups[3]?.value?.toIntOrNull() ?: 0 }
        } ?: -1


// Parses "a.b.c-d.e.f" into a pair of version codes; null if any part is missing
fun String.parseVersionRange() =
    Regex("(\\d+).(\\d+).(\\d+)-(\\d+).(\\d+).(\\d+)")
        .matchEntire(this)
        ?.run {
            val groupValues = listOf(
                groups[1]?.value?.toIntOrNull(),
                groups[2]?.value?.toIntOrNull(),
                groups[3]?.value?.toIntOrNull(),
                groups[4]?.value?.toIntOrNull(),
                groups[5]?.value?.toIntOrNull(),
                groups[6]?.value?.toIntOrNull(),
            )

            // A null here means that group overflowed Int, and the whole range becomes null.
            if (null !in groupValues)
                // Because `to` binds looser than `+`, each side is summed first, so "1.2.3-4.5.6"
                // gives 1_002_003 to 4_005_006.
                groupValues[0]!!.times(1_000_000) +
                groupValues[1]!!.times(1_000) +
                groupValues[2]!! to
                groupValues[3]!!.times(1_000_000) +
                groupValues[4]!!.times(1_000) +
                groupValues[5]!!
            else null
        }


// Parses "a.+" or "a.b.+" into the inclusive range of version codes it covers
fun String.parseWildcardVersionRange() =
    Regex("^(\\d+).(\\+)$|^(\\d+).(\\d+).(\\+)$")
        .matchEntire(this)
        ?.run {
            // Groups from the alternative that did not match are null, and that null decides which
            // branch below runs.
            val major = groups[1]?.value?.toIntOrNull()
            val patchRangeMajor = groups[3]?.value?.toIntOrNull()
            val patchRangeMinor = groups[4]?.value?.toIntOrNull()

            if (major != null)
                // "2.+" gives 2_000_000 to 2_999_999.
                major.times(1_000_000) to major.inc().times(1_000_000).dec()
            else if (patchRangeMajor != null && patchRangeMinor != null)
                // "2.5.+" gives 2_005_000 to 2_005_999.
                patchRangeMajor.times(1_000_000) + patchRangeMinor.times(1_000) to
                patchRangeMajor.times(1_000_000) + patchRangeMinor.inc().times(1_000).dec()
            else null
        }

/**
 * Each byte is formatted as two lowercase hex digits, so the digest becomes a 64-character string.
 */
fun String.sha256Hex() =
    MessageDigest.getInstance("SHA-256")
        .digest(toByteArray())
        .fold(String(), { str, it -> str + "%02x".format(it) })

fun ByteArray.toHexString() =
    joinToString(separator = "") { eachByte -> "%02x".format(eachByte) }
