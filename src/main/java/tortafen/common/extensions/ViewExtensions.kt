/*
 * View helpers that switch a view between visible and gone, and add an SDK marker with the Android
 * version to a WebView's user agent.
 */
package tortafen.common.extensions

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import tortafen.common.tools.DeviceInfo

fun View.setVisibleOrGone(visible: Boolean) {
    if (visible) {
        visibility = View.VISIBLE
    } else {
        visibility = View.GONE
    }
}

fun Context.hideKeyboard(view: View) {
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
}

fun WebView.appendSdkUserAgent() {
    val settings = this.settings
    // The contains check stops repeated calls from appending the marker twice.
    if (!settings.userAgentString.contains("OctoSDK", false)) {
        settings.userAgentString = "${settings.userAgentString} OctoSDK/1.7.53 (Android ${DeviceInfo.androidVersion(this.context)})"
    }
}
