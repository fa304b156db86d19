/*
 * Abstract OAuthBase subclass that adds no state or behavior of its own.
 */
package tortafen.authsocial.github;

import tortafen.authsocial.intenal.oauth.OAuthBase;

public abstract class GithubAuthBase extends OAuthBase {
}
