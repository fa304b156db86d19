/*
 * Twitch OAuth settings: client id, the authorize URL template ({client_id}, {scope},
 * {redirect_uri}, {state}) and the redirect URI.
 */
package tortafen.authsocial.twitch;

public final class TwitchConfig extends TwitchAuthBase {
    public String clientId;
    public String authEndpoint;
    public String redirectEndpoint;
}
