/*
 * Restyles the password field of an AuthFragment on every text change, marking it valid only when
 * the text has at least six characters and matches the shared password pattern. beforeTextChanged
 * and afterTextChanged do nothing.
 */
package tortafen.octomobsdk.ui.auth;

import android.text.Editable;
import android.text.TextWatcher;

import com.tortafen.sdk.R;

import tortafen.common.extensions.JsonUtils;

public final class PasswordTextWatcher implements TextWatcher {

    public final AuthFragment form;

    public PasswordTextWatcher(AuthFragment form) {
        this.form = form;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A null sequence counts as length 0, so it fails the length test and the matcher is never
        // called with null.
        int length = s != null ? s.length() : 0;
        if (length >= 6 && JsonUtils.passwordPattern.matcher(s).matches()) {
            // Only binding is checked here; etPassword is used as is.
            if (form.binding != null)
                form.binding.etPassword.setBackground(form.getResources().getDrawable(R.drawable.et_valid_bg, null));
            if (form.binding != null)
                form.binding.etPassword.setTextColor(form.getResources().getColor(R.color.etValidText, null));
        } else {
            // Text of five characters, for example, always lands here, whatever the pattern would
            // say.
            if (form.binding != null)
                form.binding.etPassword.setBackground(form.getResources().getDrawable(R.drawable.et_bg, null));
            if (form.binding != null)
                form.binding.etPassword.setTextColor(form.getResources().getColor(R.color.colorBlack, null));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
