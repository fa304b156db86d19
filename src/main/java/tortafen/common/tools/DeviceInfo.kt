package tortafen.common.tools

import android.content.Context
import android.os.Build

object DeviceInfo {
    /**
     * The Android release the app runs on, e.g. "14".
     */
    fun androidVersion(context: Context): String = Build.VERSION.RELEASE
}
