package tortafen.authsocial.intenal.webview;

/**
 * Interface without members; it places no requirements on implementers.
 */
public interface AuthWebViewCallback {
}
