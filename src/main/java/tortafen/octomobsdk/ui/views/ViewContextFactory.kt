/*
 * Returns an Activity unchanged and wraps any other context in a configuration context built from
 * a default Configuration.
 */
package tortafen.octomobsdk.ui.views

import android.app.Activity
import android.content.Context
import android.content.res.Configuration

object ViewContextFactory {
    fun wrapContext(context: Context) : Context {
        return when (context) {
            is Activity -> context
            else -> context.createConfigurationContext(Configuration())
        }
    }
}
