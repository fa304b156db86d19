/*
 * Dialog whose back press closes itself and then the host WebInformDialog, but only while the host
 * is full screen and not blocked.
 */
package tortafen.octomobsdk.ui;

import android.app.Dialog;
import android.content.Context;

public final class ConfirmExitDialog extends Dialog {

    public final WebInformDialog host;

    public ConfirmExitDialog(WebInformDialog host, Context context, int theme) {
        super(context, theme);
        this.host = host;
    }

    @Override
    public void onBackPressed() {
        // Reads the host's delegated "full screen" and "blocked" properties
        if (host.isFullScreen()) {
            // In any other host state the back press does nothing, so the dialog stays open.
            if (!host.isBlocked()) {
                super.onBackPressed();
                this.host.dismissSafely();
            }
        }
    }
}
