/*
 * Gives Gson a reusable type token for deserializing into untyped Any values.
 */
package tortafen.common.extensions

import com.google.gson.reflect.TypeToken

class ObjectTypeToken : TypeToken<Any>()
