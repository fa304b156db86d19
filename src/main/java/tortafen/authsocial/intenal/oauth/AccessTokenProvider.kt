package tortafen.authsocial.intenal.oauth

/**
 * The last OAuth access token a web authorization returned.
 */
object AccessTokenProvider {
    var accessToken: String? = null
}
