/*
 * A SocialConfig holder with a token that starts empty and an enabled flag.
 */
package tortafen.authsocial.google;

import tortafen.authsocial.intenal.model.SocialConfig;

public final class GoogleConfig extends SocialConfig {
    public String token = "";
    public boolean enabled;
    public boolean requestIdToken;
    public boolean requestEmail;
}
