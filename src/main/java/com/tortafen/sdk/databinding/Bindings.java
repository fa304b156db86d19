// Hand-written view binding (no binding generator in this build).
package com.tortafen.sdk.databinding;

import android.view.View;
import androidx.viewbinding.ViewBindings;

/** The lookup the binding classes share: a required view, or the error generated bindings give. */
final class Bindings {
    private Bindings() {
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, int id) {
        View view = ViewBindings.findChildViewById(root, id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
        }
        return (T) view;
    }
}
