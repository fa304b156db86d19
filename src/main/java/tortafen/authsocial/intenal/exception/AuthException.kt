package tortafen.authsocial.intenal.exception

/**
 * A failed or cancelled social sign-in.
 */
class AuthException @JvmOverloads constructor(message: String, cause: Throwable? = null) : Exception(message, cause)
