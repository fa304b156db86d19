// Hand-written view binding (no binding generator in this build).
package com.tortafen.sdk.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import com.tortafen.sdk.R;

/** Views of layout layout_auth_toolbar (included as the login window's toolbar). */
public final class LayoutAuthToolbarBinding implements ViewBinding {
    private final View rootView;
    public final Button backButton;
    public final TextView title;

    private LayoutAuthToolbarBinding(View rootView, Button backButton, TextView title) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.title = title;
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static LayoutAuthToolbarBinding bind(View root) {
        return new LayoutAuthToolbarBinding(root, Bindings.find(root, R.id.backButton), Bindings.find(root, R.id.title));
    }
}
