package tortafen.octomobsdk.exceptions

/**
 * An SDK error handed to the host's callbacks, with a code (0 when none applies).
 */
class TortaFenException(message: String?, val code: Int = 0) : Exception(message)
