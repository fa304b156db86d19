package tortafen.octomobsdk.network.response.locales

/**
 * One phrase's translations: language code to text.
 */
class LocalesResponse : HashMap<String, String>()
