/*
 * A mutable settings holder with public fields that callers set directly. Avatar size starts at
 * Large, caching is off, and the permissions list starts empty.
 */
package tortafen.authsocial.facebook;

import java.util.ArrayList;

import tortafen.authsocial.intenal.model.SocialConfig;

public final class FacebookConfig extends SocialConfig {
    public FacebookProfilePictureSize avatarSize = FacebookProfilePictureSize.Large;
    public final ArrayList permissions = new ArrayList();
    public String profileFields = "";
    public boolean useCache = false;
    public boolean allowSignup;
    public String appId;
    public boolean requestEmail;
    public boolean requestProfile;
}
