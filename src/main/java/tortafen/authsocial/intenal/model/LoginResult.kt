package tortafen.authsocial.intenal.model

/**
 * One sign-in outcome. Providers write provider, id/userId, idToken/accessToken, displayName and
 * avatarUrl; Auth reads them as provider, externalId, accessToken, displayName and
 * avatarUrl.
 */
class LoginResult {
    lateinit var provider: SocialProvider
    var success = false
    var isLoggedIn = false
    var isActive = false
    var id = ""
    var userId: String? = null
    var idToken = ""
    var accessToken: String? = null
        get() = field ?: idToken.ifEmpty { null }
    var displayName = ""
    var givenName = ""
    var accountName = ""
    var email = ""
    var photoUrl = ""
    var avatarUrl = ""
    var gender = ""

    val externalId: String? get() = userId ?: id.ifEmpty { null }
}
