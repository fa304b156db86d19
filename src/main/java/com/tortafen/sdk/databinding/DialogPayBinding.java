// Hand-written view binding (no binding generator in this build).
package com.tortafen.sdk.databinding;

import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import androidx.viewbinding.ViewBinding;
import tortafen.octomobsdk.ui.pay.BillingWebView;

/** Views of layout dialog_pay. */
public final class DialogPayBinding implements ViewBinding {
    private final RelativeLayout rootView;
    public final ProgressBar pb;
    public final BillingWebView wv;

    /**
     * Built from views the caller has already found. pb and wv are stored as given with no null
     * check, and getRoot returns the RelativeLayout passed here.
     */
    public DialogPayBinding(RelativeLayout rootView, ProgressBar pb, BillingWebView wv) {
        this.rootView = rootView;
        this.pb = pb;
        this.wv = wv;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }
}
