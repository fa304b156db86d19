// Hand-written view binding (no binding generator in this build).
package com.tortafen.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import com.tortafen.sdk.R;

/** Views of layout dialog_actions_menu. */
public final class DialogActionsMenuBinding implements ViewBinding {
    private final View rootView;
    /**
     * A container found by ID inside the layout, separate from rootView, which getRoot returns.
     */
    public final RelativeLayout rlContainer;
    public final LayoutDialogHeaderBinding header;
    public final Button btAuth;
    public final Button btBuy;
    public final Button btServer;
    public final Button btCommunity;
    public final Button btSupport;
    public final Button btExitGame;
    public final RelativeLayout rlInbox;
    public final TextView tvInbox;
    public final TextView tvUnreadCount;
    public final Spinner spLangs;
    public final TextView tvVersion;

    /**
     * Looks up every view at construction. The first missing ID throws NullPointerException naming
     * that ID, so a partly built binding never escapes.
     */
    private DialogActionsMenuBinding(View root) {
        rootView = root;
        rlContainer = Bindings.find(root, R.id.rlContainer);
        // The header is an included layout: its root is found by the include's ID, then
        // LayoutDialogHeaderBinding looks up tvTitle and btClose inside it.
        header = LayoutDialogHeaderBinding.bind(Bindings.find(root, R.id.header));
        btAuth = Bindings.find(root, R.id.btAuth);
        btBuy = Bindings.find(root, R.id.btBuy);
        btServer = Bindings.find(root, R.id.btServer);
        btCommunity = Bindings.find(root, R.id.btCommunity);
        btSupport = Bindings.find(root, R.id.btSupport);
        btExitGame = Bindings.find(root, R.id.btExitGame);
        rlInbox = Bindings.find(root, R.id.rlInbox);
        tvInbox = Bindings.find(root, R.id.tvInbox);
        tvUnreadCount = Bindings.find(root, R.id.tvUnreadCount);
        spLangs = Bindings.find(root, R.id.spLangs);
        tvVersion = Bindings.find(root, R.id.tvVersion);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static DialogActionsMenuBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        // Inflates against parent so layout parameters come from it, but does not attach; the
        // caller adds the root itself.
        return bind(inflater.inflate(R.layout.dialog_actions_menu, parent, false));
    }

    public static DialogActionsMenuBinding bind(View root) {
        // Any view tree with the required IDs works here; nothing checks that it came from
        // dialog_actions_menu.
        return new DialogActionsMenuBinding(root);
    }
}
