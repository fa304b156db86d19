// Stand-in for the RuStore core SDK's utilities (ru.rustore.sdk.core.util), not served here: finds
// the RuStore store app (package ru.vk.store) and its services through the PackageManager.
package ru.rustore.sdk.core.util

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import java.util.Collections
import java.util.WeakHashMap

object RuStoreUtils {
    const val RUSTORE_PACKAGE_NAME = "ru.vk.store"

    fun isRuStoreInstalled(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(RUSTORE_PACKAGE_NAME, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

/** The resolved service that belongs to the RuStore app, or null when only other apps answer. */
fun List<ResolveInfo>.findRuStoreServiceComponentName(): ComponentName? =
    firstOrNull { it.serviceInfo?.packageName == RuStoreUtils.RUSTORE_PACKAGE_NAME }
        ?.serviceInfo
        ?.let { ComponentName(it.packageName, it.name) }

private val unboundConnections = Collections.newSetFromMap(WeakHashMap<ServiceConnection, Boolean>())

/**
 * Unbinds a connection once; later calls for it, and a connection that is not bound, are ignored
 * (on Android a second unbind fails with "Service not registered").
 */
fun Context.unbindServiceSafely(connection: ServiceConnection?) {
    if (connection == null || !synchronized(unboundConnections) { unboundConnections.add(connection) }) return
    try {
        unbindService(connection)
    } catch (e: IllegalArgumentException) {
        // Already unbound.
    }
}
