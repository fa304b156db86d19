/*
 * Empty base class that every config type shown here extends, either directly or through
 * OAuthBase.
 */
package tortafen.authsocial.intenal.model;

public class SocialConfig {
}
