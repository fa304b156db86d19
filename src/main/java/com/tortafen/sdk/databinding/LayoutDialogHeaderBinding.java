// Hand-written view binding (no binding generator in this build).
package com.tortafen.sdk.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import com.tortafen.sdk.R;

/** Views of layout layout_dialog_header (included as the actions menu's header). */
public final class LayoutDialogHeaderBinding implements ViewBinding {
    private final View rootView;
    public final TextView tvTitle;
    public final Button btClose;

    private LayoutDialogHeaderBinding(View rootView, TextView tvTitle, Button btClose) {
        this.rootView = rootView;
        this.tvTitle = tvTitle;
        this.btClose = btClose;
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static LayoutDialogHeaderBinding bind(View root) {
        return new LayoutDialogHeaderBinding(root, Bindings.find(root, R.id.tvTitle), Bindings.find(root, R.id.btClose));
    }
}
