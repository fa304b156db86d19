// Hand-written view binding (no binding generator in this build).
package com.tortafen.sdk.databinding;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;

/** Views of layout item_lang. */
public final class ItemLangBinding implements ViewBinding {
    private final RelativeLayout rootView;
    public final ImageView ivCountry;
    public final TextView tvCountry;

    /**
     * Takes views found by the caller, with no lookup or null check. item_lang's root has to be a
     * RelativeLayout, since that is the type stored and returned.
     */
    public ItemLangBinding(RelativeLayout rootView, ImageView ivCountry, TextView tvCountry) {
        this.rootView = rootView;
        this.ivCountry = ivCountry;
        this.tvCountry = tvCountry;
    }

    /**
     * Typed as RelativeLayout, so callers can use the root without a cast.
     */
    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }
}
