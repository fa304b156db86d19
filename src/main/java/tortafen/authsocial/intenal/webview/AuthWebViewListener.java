/*
 * Marker interface with no methods, so it declares no contract.
 */
package tortafen.authsocial.intenal.webview;

public interface AuthWebViewListener {
}
