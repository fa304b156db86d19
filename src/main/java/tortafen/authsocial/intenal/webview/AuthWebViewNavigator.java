package tortafen.authsocial.intenal.webview;

/**
 * Declares nothing; any class may implement it with no extra code.
 */
public interface AuthWebViewNavigator {
}
