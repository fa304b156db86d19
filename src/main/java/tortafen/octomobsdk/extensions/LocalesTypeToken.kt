/*
 * Gson type token that keeps the generic Map<String, LocalesResponse> type available for
 * deserialization.
 */
package tortafen.octomobsdk.extensions

import com.google.gson.reflect.TypeToken
import tortafen.octomobsdk.network.response.locales.LocalesResponse

class LocalesTypeToken: TypeToken<Map<String, LocalesResponse>>()
