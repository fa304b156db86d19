/*
 * A SocialConfig holder with available and enabled flags, both false by default, and a token left
 * null.
 */
package tortafen.authsocial.googleplayservices;

import tortafen.authsocial.intenal.model.SocialConfig;

public final class GooglePlayConfig extends SocialConfig {
    public boolean available;
    public boolean enabled;
    public String token;
    public boolean requestIdToken;
    public boolean requestServerAuthCode;
    public boolean requestEmail;
    public boolean requestProfile;
}
