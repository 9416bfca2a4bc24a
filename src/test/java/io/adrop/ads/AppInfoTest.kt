/*
 * Checks two app facts read from the package manager by changing Robolectric's package info
 * between assertions. DebugCheck follows the FLAG_DEBUGGABLE bit, and AppConstants.appVersion
 * equals the versionName.
 */
package io.adrop.ads

import android.content.pm.ApplicationInfo
import app.imageloader.AppConstants
import app.imageloader.DebugCheck
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppInfoTest : AdTestBase() {
    /**
     * A getter, so each use fetches the mutable package info that the shadow package manager holds
     * for this app.
     */
    private val packageInfo get() = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)

    @Test
    fun debugCheckReadsDebuggableFlag() {
        packageInfo.applicationInfo!!.flags = packageInfo.applicationInfo!!.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertTrue(DebugCheck())
        packageInfo.applicationInfo!!.flags = packageInfo.applicationInfo!!.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        assertFalse(DebugCheck())
    }

    @Test
    fun appVersionIsTheAppsVersionName() {
        packageInfo.versionName = "2.4.1"
        assertEquals("2.4.1", AppConstants.appVersion)
    }
}
