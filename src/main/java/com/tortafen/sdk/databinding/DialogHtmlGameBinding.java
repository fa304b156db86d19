// Hand-written view binding (no binding generator in this build).
package com.tortafen.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import com.tortafen.sdk.R;
import tortafen.octomobsdk.TortaFenWebView;

/** Views of layout dialog_html_game. */
public final class DialogHtmlGameBinding implements ViewBinding {
    private final View rootView;
    public final TortaFenWebView omwv;

    private DialogHtmlGameBinding(View rootView, TortaFenWebView omwv) {
        this.rootView = rootView;
        this.omwv = omwv;
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    /**
     * Always inflates with attach set to false and then adds the root by hand when asked. That way
     * the returned root is the inflated view, not the parent that inflate with attach set to true
     * would return.
     */
    public static DialogHtmlGameBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_html_game, parent, false);
        // parent must be non-null when attachToParent is true, or addView throws
        // NullPointerException.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static DialogHtmlGameBinding bind(View root) {
        return new DialogHtmlGameBinding(root, Bindings.find(root, R.id.omwv));
    }
}
