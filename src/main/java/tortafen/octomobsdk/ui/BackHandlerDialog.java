/*
 * Dialog whose back press is routed to its BaseDialog's handleBack, without running the default
 * Dialog back behaviour.
 */
package tortafen.octomobsdk.ui;

import android.app.Dialog;
import android.content.Context;

public final class BackHandlerDialog extends Dialog {
    public final BaseDialog backHandler;

    public BackHandlerDialog(BaseDialog backHandler, Context context, int theme) {
        super(context, theme);
        this.backHandler = backHandler;
    }

    @Override
    public void onBackPressed() {
        backHandler.handleBack();
    }
}
