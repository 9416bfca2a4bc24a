/*
 * Stores the SDK's state in the private "io.adrop.ads" SharedPreferences: uid, display tag and its
 * macro, app key, last config time and an active flag. Unset values read as null, except getUid,
 * which never returns null, getLastConfigAt, which reads 0, and isActive, which reads true.
 */
package app.prefs

import android.app.Application
import android.content.Context

class AdropPrefs(context: Application) {
    companion object {
        /**
         * commit writes the removal synchronously before the function returns.
         */
        private fun AdropPrefs.removePref(key: String) {
            prefs.edit().let {
                it.remove(key)
                it.commit()
                it.apply()
            }
        }
    }

    internal val uidKey = "adrop_uid"
    internal val displayTagKey = "adrop_displayTag"
    internal val displayTagMacroKey = "adrop_displayTagMacro"
    private val appKeyKey = "adrop_appKey"
    private val lastConfigAtKey = "adrop_lastConfigAt"

    private val activeKey = "adrop_active"

    private val prefs = context.getSharedPreferences("io.adrop.ads", Context.MODE_PRIVATE)

    fun getUid(): String = prefs.getString(uidKey, null) ?: ""
    fun getDisplayTag(): String? = prefs.getString(displayTagKey, null)
    fun getDisplayTagMacro(): String? = prefs.getString(displayTagMacroKey, null)

    fun setAppKey(appKey: String?) = putPref(appKeyKey, appKey)
    fun getAppKey() = prefs.getString(appKeyKey, null)

    // a null value clears the stored time
    fun setLastConfigAt(at: Long?) {
        at?.let { prefs.edit().putLong(lastConfigAtKey, it).apply() } ?: run { removePref(lastConfigAtKey) }
    }
    fun getLastConfigAt() = prefs.getLong(lastConfigAtKey, 0)

    fun setActive(active: Boolean) = prefs.edit().putBoolean(activeKey, active).apply()
    /**
     * An install that has never called setActive counts as active.
     */
    fun isActive(): Boolean = prefs.getBoolean(activeKey, true)

    /**
     * Passing null for value removes the key, as SharedPreferences.Editor.putString does with
     * null.
     */
    internal fun putPref(key: String, value: String?) = prefs.edit().let {
        it.putString(key, value)
        it.commit()
        it.apply()
    }
}
