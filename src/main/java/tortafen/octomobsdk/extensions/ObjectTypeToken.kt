/*
 * Gson type token for Any, so JSON is parsed into Gson's default untyped structures.
 */
package tortafen.octomobsdk.extensions

import com.google.gson.reflect.TypeToken

class ObjectTypeToken : TypeToken<Any>()
