package tortafen.authsocial.vk;

import tortafen.authsocial.intenal.model.SocialConfig;

/**
 * Final SocialConfig subclass with no fields, so it carries no settings.
 */
public final class VKConfig extends SocialConfig {
}
