package tortafen.authsocial.intenal.model

/**
 * The platform a LoginResult came from is its SocialProvider.
 */
typealias Platform = SocialProvider
