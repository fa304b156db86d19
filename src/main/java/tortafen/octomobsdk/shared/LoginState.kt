/*
 * Enumerates how the player is signed in, NONE meaning not signed in.
 */
package tortafen.octomobsdk.shared

enum class LoginState {
    NONE,
    GUEST,
    EMAIL,
    GOOGLE,
    GOOGLE_PLAY,
    FACEBOOK,
    VKONTAKTE,
    HUAWEI
}
