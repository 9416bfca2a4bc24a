/*
 * Returns the version name of the package named by AppConstants.appName, read through the
 * PackageManager of the ServiceContainer context, or "unknown" when the lookup throws.
 */
package app.imageloader

import ads.di.ServiceContainer
import android.content.pm.PackageManager
import android.os.Build

object AppVersionName : () -> String {

    override fun invoke(): String {
        return try {
            val packageManager = ServiceContainer.get().context.packageManager
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // API 33 이상
                packageManager.getPackageInfo(
                    AppConstants.appName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                // Older releases take the plain int flags, and 0 asks for no extra data in either
                // branch.
                packageManager.getPackageInfo(AppConstants.appName, 0)
            }

            packageInfo.versionName
        } catch (e: Exception) {
            "unknown"
        }
    }
}
