// Hand-written view binding (no binding generator in this build).
package com.tortafen.sdk.databinding;

import android.widget.RelativeLayout;
import androidx.viewbinding.ViewBinding;
import tortafen.octomobsdk.ui.views.InformWebView;

/** Views of layout dialog_wv_inform_fs. */
public final class FullScreenInformBinding implements ViewBinding {
    private final RelativeLayout rootView;
    public final InformWebView wvContent;

    public FullScreenInformBinding(RelativeLayout rootView, InformWebView wvContent) {
        this.rootView = rootView;
        this.wvContent = wvContent;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }
}
