/*
 * Restyles the email field of an AuthFragment on every text change: text matching the shared email
 * pattern gets the valid background and text colour, anything else the default background and
 * black text. beforeTextChanged and afterTextChanged do nothing.
 */
package tortafen.octomobsdk.ui.auth;

import android.text.Editable;
import android.text.TextWatcher;

import com.tortafen.sdk.R;

import tortafen.common.extensions.JsonUtils;

public final class EmailTextWatcher implements TextWatcher {

    public final AuthFragment form;

    public EmailTextWatcher(AuthFragment form) {
        this.form = form;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // matches() requires the entire current text to fit the pattern, not just a part of it.
        if (JsonUtils.emailPattern.matcher(s).matches()) {
            // Each styling call checks binding and etEmail first, so nothing is styled while
            // either is null.
            if (form.binding != null && form.binding.etEmail != null)
                form.binding.etEmail.setBackground(form.getResources().getDrawable(R.drawable.et_valid_bg, null));
            if (form.binding != null && form.binding.etEmail != null)
                form.binding.etEmail.setTextColor(form.getResources().getColor(R.color.etValidText, null));
        } else {
            // Non-matching text resets both background and colour, so a field that was styled as
            // valid reverts once an edit breaks the match.
            if (form.binding != null && form.binding.etEmail != null)
                form.binding.etEmail.setBackground(form.getResources().getDrawable(R.drawable.et_bg, null));
            if (form.binding != null && form.binding.etEmail != null)
                form.binding.etEmail.setTextColor(form.getResources().getColor(R.color.colorBlack, null));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
