package tortafen.authsocial.twitch;

import tortafen.authsocial.intenal.oauth.OAuthBase;

/**
 * Member-less abstract subclass of OAuthBase that inherits everything unchanged.
 */
public abstract class TwitchAuthBase extends OAuthBase {
}
