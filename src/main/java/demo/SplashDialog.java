/*
 * Builds a non-cancelable full-screen dialog from the dialog_splash layout, holding a tip text and
 * an actions button that starts hidden. Tapping the button opens TortaFen's actions menu only when
 * the helper instance exists and reports ready; otherwise the tap does nothing.
 */
package demo;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.tortafen.sdk.R;

import tortafen.octomobsdk.TortaFen;
import tortafen.octomobsdk.TortaFenHelper;

/** Full-screen splash shown until the game has loaded; shows init errors as its tip. */
public class SplashDialog extends Dialog {
    private final View actionsButton;
    private final TextView tip;

    public SplashDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setContentView(R.layout.dialog_splash);
        setCancelable(false);
        tip = findViewById(R.id.splash_tip);
        actionsButton = findViewById(R.id.splash_actions);
        actionsButton.setOnClickListener(v -> {
            TortaFen tortaFen = TortaFenHelper.getInstance();
            if (tortaFen != null && tortaFen.isReadyForUse()) tortaFen.showActionsMenu();
        });
        setActionsButtonVisible(false);
    }

    public void showSplash() {
        show();
        // The system bars are hidden after show(), once the dialog's window is on screen.
        MainActivity.hideSystemBars(getWindow());
    }

    public void dismissSplash() {
        // Checking isShowing first makes repeated calls harmless.
        if (isShowing()) dismiss();
    }

    public void setActionsButtonVisible(boolean visible) {
        actionsButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTip(String message) {
        tip.setText(message);
    }
}
