// Hand-written view binding (no binding generator in this build).
package com.tortafen.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import androidx.viewbinding.ViewBinding;
import com.tortafen.sdk.R;
import tortafen.octomobsdk.TortaFenWebView;

/** Views of layout activity_html. */
public final class ActivityHtmlBinding implements ViewBinding {
    private final View rootView;
    public final TortaFenWebView omwv;

    /**
     * Private, so instances come only from inflate or bind.
     */
    private ActivityHtmlBinding(View rootView, TortaFenWebView omwv) {
        this.rootView = rootView;
        this.omwv = omwv;
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static ActivityHtmlBinding inflate(LayoutInflater inflater) {
        // Inflates with no parent, so the root's XML layout parameters are dropped until it is
        // attached. A missing omwv view throws NullPointerException from Bindings.find.
        return bind(inflater.inflate(R.layout.activity_html, null, false));
    }

    public static ActivityHtmlBinding bind(View root) {
        return new ActivityHtmlBinding(root, Bindings.find(root, R.id.omwv));
    }
}
