/*
 * Holds one event with its phone hash and partner. Platform is fixed to android outside the
 * constructor, so copy, componentN and the generated equals never see it.
 */
package ru.rustore.sdk.install.referrer.internal

private const val PLATFORM_ANDROID = "android"

internal data class FsaEventDto(
    val phoneSha256: String,
    val partner: String,
    val event: FsaEventDataDto
) {
    private val platform: String = PLATFORM_ANDROID

    /**
     * Platform is folded in with the usual 31 multiplier, and toString prints it too. Being
     * constant, it keeps this hash consistent with equals, which compares only the three
     * constructor values.
     */
    override fun hashCode(): Int {
        var result = phoneSha256.hashCode()
        result = 31 * result + platform.hashCode()
        result = 31 * result + partner.hashCode()
        result = 31 * result + event.hashCode()
        return result
    }

    override fun toString(): String {
        return "FsaEventDto(" +
                "phoneSha256=$phoneSha256, " +
                "platform=$platform, " +
                "partner=$partner, " +
                "event=$event" +
                ")"
    }
}
