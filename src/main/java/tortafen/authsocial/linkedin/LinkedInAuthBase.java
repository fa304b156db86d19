package tortafen.authsocial.linkedin;

import tortafen.authsocial.intenal.oauth.OAuthBase;

/**
 * Abstract OAuthBase subclass with no fields or methods of its own.
 */
public abstract class LinkedInAuthBase extends OAuthBase {
}
