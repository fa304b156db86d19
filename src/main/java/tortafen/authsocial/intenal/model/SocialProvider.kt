package tortafen.authsocial.intenal.model

/**
 * The social sign-in services; AuthConfigs keeps one config and one provider per entry.
 */
enum class SocialProvider { FACEBOOK, GOOGLE, GOOGLE_PLAY, VK, HUAWEI, TWITCH }
