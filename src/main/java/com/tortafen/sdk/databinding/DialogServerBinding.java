// Hand-written view binding (no binding generator in this build).
package com.tortafen.sdk.databinding;

import android.widget.RelativeLayout;
import androidx.viewbinding.ViewBinding;
import tortafen.octomobsdk.ui.server.ServerWebView;

/** Views of layout dialog_server. */
public final class DialogServerBinding implements ViewBinding {
    private final RelativeLayout rootView;
    public final ServerWebView wv;

    public DialogServerBinding(RelativeLayout rootView, ServerWebView wv) {
        this.rootView = rootView;
        this.wv = wv;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }
}
