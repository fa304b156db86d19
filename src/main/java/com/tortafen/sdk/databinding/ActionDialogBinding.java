// Hand-written view binding (no binding generator in this build).
package com.tortafen.sdk.databinding;

import android.widget.Button;
import android.widget.RelativeLayout;
import androidx.viewbinding.ViewBinding;
import tortafen.octomobsdk.ui.views.InformWebView;

/** Views of layout dialog_wv_inform. */
public final class ActionDialogBinding implements ViewBinding {
    private final RelativeLayout rootView;
    public final Button btContinue;
    public final InformWebView wvContent;

    /**
     * Takes views the caller has already found and does no lookup or null check, so the caller
     * must pass the layout's root, button and web view itself.
     */
    public ActionDialogBinding(RelativeLayout rootView, Button btContinue, InformWebView wvContent) {
        this.rootView = rootView;
        this.btContinue = btContinue;
        this.wvContent = wvContent;
    }

    /**
     * The return type is narrowed to RelativeLayout so callers need no cast.
     */
    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }
}
