/*
 * Each call asks the PackageManager for all installed packages, passing no extra flags.
 */
package ru.rustore.sdk.imaging.internal

import android.content.Context

internal class InstalledPackagesFactory(private val context: Context) : () -> List<*> {
    override fun invoke(): List<*> = context.packageManager.getInstalledPackages(0)
}
