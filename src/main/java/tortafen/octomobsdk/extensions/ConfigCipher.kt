package tortafen.octomobsdk.extensions

import android.util.Base64
import tortafen.octomobsdk.TortaFen

// Keys and tokens from the server config are stored XOR-ed with the app's secret key and
// Base64-encoded; xorAndBase64()/unwrap() give the stored value back.

private fun ByteArray.xorWithSecretKey(): ByteArray {
    val key = TortaFen.getInstance().secretKey.toByteArray()
    return ByteArray(size) { (this[it].toInt() xor key[it % key.size].toInt()).toByte() }
}

internal fun String.encrypt(): String = Base64.encodeToString(toByteArray().xorWithSecretKey(), Base64.NO_WRAP)

internal fun String.xorAndBase64(): String = String(Base64.decode(this, Base64.NO_WRAP).xorWithSecretKey())

internal fun String.unwrap(): String = xorAndBase64()
