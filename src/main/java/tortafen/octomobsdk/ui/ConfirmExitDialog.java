package tortafen.octomobsdk.ui;

import android.app.Dialog;
import android.content.Context;

import kotlin.reflect.KProperty;

/**
 * Back is ignored unless the host is full screen and not blocked; only then does the dialog cancel
 * and the host get dismissed.
 */
public final class ConfirmExitDialog extends Dialog {

    public final InformDialog2 host;

    public ConfirmExitDialog(InformDialog2 host, Context context, int theme) {
        super(context, theme);
        this.host = host;
    }

    @Override
    public void onBackPressed() {
        // Reads the host's delegated "full screen" and "blocked" properties
        InformDialog2 host = this.host;
        // Indexes 2 and 3 must match the order in which InformDialog2 declares its delegated
        // properties.
        KProperty[] properties = InformDialog2.delegatedProperties;
        if ((Boolean) host.fullScreenDelegate.getValue(host, properties[2])) {
            InformDialog2 current = this.host;
            if (!(Boolean) current.blockedDelegate.getValue(current, properties[3])) {
                super.onBackPressed();
                this.host.dismissDialog();
            }
        }
    }
}
