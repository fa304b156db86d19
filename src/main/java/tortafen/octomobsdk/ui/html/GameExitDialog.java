package tortafen.octomobsdk.ui.html;

import android.app.Dialog;

import androidx.fragment.app.FragmentActivity;

import tortafen.octomobsdk.extensions.DialogHelper;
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
        PrefGame prefs = PrefGame.INSTANCE;
        // Index 5 must match PrefGame's delegated property order. The actions menu shows only when
        // the preference allows it and the host still has an activity.
        if ((Boolean) PrefGame.allowBackButtonForWebViewDelegate.getValue(prefs, PrefGame.delegatedProperties[5])) {
            FragmentActivity activity = host.getActivity();
            if (activity != null) DialogHelper.showActionsMenu(activity);
        }
    }
}
