/*
 * Names the three auth screens: login, registration and logout.
 */
package tortafen.octomobsdk.ui.auth

enum class AuthScreen { LOGIN, REGISTER, LOGOUT }
