/*
 * Empty interface: implementing it requires no methods and adds no behavior.
 */
package tortafen.authsocial.intenal.webview;

public interface AuthWebViewClient {
}
