package tortafen.authsocial.facebook

/**
 * Graph API picture type asked for the profile picture.
 */
enum class FacebookProfilePictureSize { Large }
