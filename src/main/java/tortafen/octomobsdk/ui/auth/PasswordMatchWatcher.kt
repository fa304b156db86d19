/*
 * Watches a password field and restyles etConfirmPassword on each text change: valid background
 * and text color when the check holds, default background and black text otherwise.
 */
package tortafen.octomobsdk.ui.auth

import android.text.Editable
import android.text.TextWatcher
import com.tortafen.sdk.R
import tortafen.common.extensions.JsonUtils

/**
 * Shows the confirm field as valid only when its text has at least 6 characters, matches
 * passwordPattern and equals etPassword.
 */
internal class PasswordMatchWatcher(private val owner: AuthFragment) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(s: Editable?) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val password = s
        // The four conditions short-circuit left to right, so null text never reaches the pattern;
        // a 5-character text such as "abc12" fails on length even if it equals etPassword.
        if (password != null && password.length >= 6 && JsonUtils.passwordPattern.matcher(password).matches() && password.toString() == owner.binding?.etPassword?.text.toString()) {
            owner.binding?.etConfirmPassword?.background = owner.resources.getDrawable(R.drawable.et_valid_bg, null)
            owner.binding?.etConfirmPassword?.setTextColor(owner.resources.getColor(R.color.etValidText, null))
        } else {
            owner.binding?.etConfirmPassword?.background = owner.resources.getDrawable(R.drawable.et_bg, null)
            owner.binding?.etConfirmPassword?.setTextColor(owner.resources.getColor(R.color.colorBlack, null))
        }
    }
}
