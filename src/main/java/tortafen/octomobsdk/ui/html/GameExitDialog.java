package tortafen.octomobsdk.ui.html;

import android.app.Dialog;

import androidx.fragment.app.FragmentActivity;

import tortafen.octomobsdk.extensions.DialogHelperKt;
import tortafen.octomobsdk.shared.PrefGame;

/**
 * Back never closes this dialog itself, because super.onBackPressed is never called.
 */
public final class GameExitDialog extends Dialog {

    public final HtmlGameDialog host;

    public GameExitDialog(HtmlGameDialog host, FragmentActivity context, int theme) {
        super(context, theme);
        this.host = host;
    }

    @Override
    public void onBackPressed() {
        // Reads the delegated "allow back button for web view" preference
        // The actions menu shows only when the preference allows it and the host still has an
        // activity.
        if (PrefGame.INSTANCE.getAllowBackButtonForWebView()) {
            FragmentActivity activity = host.getActivity();
            if (activity != null) DialogHelperKt.showActionsMenu(activity);
        }
    }
}
