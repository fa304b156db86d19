/*
 * Abstract SocialConfig subclass with no members, used as the parent of three abstract auth bases.
 */
package tortafen.authsocial.intenal.oauth;

import tortafen.authsocial.intenal.model.SocialConfig;

public abstract class OAuthBase extends SocialConfig {
}
