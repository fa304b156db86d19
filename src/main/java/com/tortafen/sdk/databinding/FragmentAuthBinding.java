// Hand-written view binding (no binding generator in this build).
package com.tortafen.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import com.tortafen.sdk.R;

/** Views of layout fragment_auth. */
public final class FragmentAuthBinding implements ViewBinding {
    private final View rootView;
    /**
     * Bound from the included toolbar layout, whose root is found by R.id.toolbar.
     */
    public final LayoutAuthToolbarBinding toolbar;
    public final Spinner languageSpinner;
    public final TextView tvLogInWith;
    public final GridLayout buttonGrid;
    public final Button btnFacebook;
    public final Button btnGoogle;
    public final Button btnGooglePlay;
    public final Button btnVk;
    public final Button btnHuawei;
    /**
     * Typed as a plain View, so any view class in the XML fits this field.
     */
    public final View orDivider;
    public final TextView tvOrUseEmail;
    /**
     * layoutLogin and layoutLogout are found only as ViewGroups. Their concrete layout class is
     * not fixed here, so the XML can change it without touching this binding.
     */
    public final ViewGroup layoutLogin;
    public final EditText etEmail;
    public final EditText etPassword;
    public final EditText etConfirmPassword;
    public final Button btnLogin;
    public final Button btnCreateAccount;
    public final Button btnRegisterMode;
    public final TextView tvLogin;
    public final TextView tvForgotPassword;
    public final TextView tvGuest;
    public final ViewGroup layoutLogout;
    public final TextView tvAccount;
    public final TextView tvLoggedInBy;
    public final Button btnLogout;
    public final TextView tvTerms;
    public final TextView tvVersion;
    public final ProgressBar progressBar;

    /**
     * Finds the views in the order written. The first missing ID throws NullPointerException with
     * that ID's resource name, and the binding is never built.
     */
    private FragmentAuthBinding(View root) {
        rootView = root;
        // The toolbar's own children are looked up right after its root. A layout missing
        // backButton or title therefore fails here, before any other view is checked.
        toolbar = LayoutAuthToolbarBinding.bind(Bindings.find(root, R.id.toolbar));
        // Bindings.find casts without checking, so a view whose class does not match the field
        // type fails with ClassCastException at this assignment.
        languageSpinner = Bindings.find(root, R.id.languageSpinner);
        tvLogInWith = Bindings.find(root, R.id.tvLogInWith);
        buttonGrid = Bindings.find(root, R.id.buttonGrid);
        btnFacebook = Bindings.find(root, R.id.btnFacebook);
        btnGoogle = Bindings.find(root, R.id.btnGoogle);
        btnGooglePlay = Bindings.find(root, R.id.btnGooglePlay);
        btnVk = Bindings.find(root, R.id.btnVk);
        btnHuawei = Bindings.find(root, R.id.btnHuawei);
        orDivider = Bindings.find(root, R.id.orDivider);
        tvOrUseEmail = Bindings.find(root, R.id.tvOrUseEmail);
        layoutLogin = Bindings.find(root, R.id.layoutLogin);
        etEmail = Bindings.find(root, R.id.etEmail);
        etPassword = Bindings.find(root, R.id.etPassword);
        etConfirmPassword = Bindings.find(root, R.id.etConfirmPassword);
        btnLogin = Bindings.find(root, R.id.btnLogin);
        btnCreateAccount = Bindings.find(root, R.id.btnCreateAccount);
        btnRegisterMode = Bindings.find(root, R.id.btnRegisterMode);
        tvLogin = Bindings.find(root, R.id.tvLogin);
        tvForgotPassword = Bindings.find(root, R.id.tvForgotPassword);
        tvGuest = Bindings.find(root, R.id.tvGuest);
        layoutLogout = Bindings.find(root, R.id.layoutLogout);
        tvAccount = Bindings.find(root, R.id.tvAccount);
        tvLoggedInBy = Bindings.find(root, R.id.tvLoggedInBy);
        btnLogout = Bindings.find(root, R.id.btnLogout);
        tvTerms = Bindings.find(root, R.id.tvTerms);
        tvVersion = Bindings.find(root, R.id.tvVersion);
        progressBar = Bindings.find(root, R.id.progressBar);
    }

    /**
     * Returns the inflated root of fragment_auth, not the inner layoutLogin or layoutLogout
     * groups.
     */
    @Override
    public View getRoot() {
        return rootView;
    }

    public static FragmentAuthBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        // Inflates against parent for layout parameters without attaching. parent may be null, and
        // then the root's XML layout parameters are dropped.
        return bind(inflater.inflate(R.layout.fragment_auth, parent, false));
    }

    public static FragmentAuthBinding bind(View root) {
        return new FragmentAuthBinding(root);
    }
}
