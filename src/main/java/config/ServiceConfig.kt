/*
 * Loads persisted settings first, then overlays the app key and server URL from the bundled asset.
 * Last, it issues a new uid when none is stored or when the app key differs from the stored one.
 * Each setter updates a field only when the value really changes.
 */
package config

import ads.di.ServiceContainer
import android.app.Application
import android.provider.Settings
import android.text.TextUtils
import app.imageloader.InstallIdProvider
import app.logging.Logger
import app.prefs.AdropPrefs
import org.json.JSONObject

/**
 * Holds the SDK settings in memory and mirrors every accepted change into AdropPrefs, so the stored
 * values survive a restart and are read back in init.
 */
class ServiceConfig(context: Application) {
    val logger = Logger(this::class.java)

    /**
     * Declared above init, so it is ready when init reads from it, because Kotlin runs
     * initializers in declaration order.
     */
    val storage = AdropPrefs(context)

    var uid: String = ""
        private set
    // banner 노출을 위한 태그 값
    var tag: String = ""
        private set
    var macro: String = ""
        private set
    var updatedAt: Long = 0L
        private set
    var enabled: Boolean = true
        private set

    private var appKeyValue: String? = null
    val appKey: String
        get() = appKeyValue ?: ""
    val appId: String get() = appKey

    // GraphQL endpoint of the ad server; adrop_service.json may point it elsewhere
    var serverUrl: String = "https://api.ads-service.example/graphql"
        private set

    /**
     * Falls back to an empty string when the secure settings lookup returns null.
     */
    val deviceId: String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    fun authToken(): String = "Bearer $appKey"

    val sdkVersion = lazy { "0.3.0" }

    init {
        setUid(storage.getUid())
        setTag(storage.getDisplayTag() ?: "<!DOCTYPE html><html><head><meta charset='utf-8'><meta http-equiv='imagetoolbar' content='no'><meta http-equiv='imagetoolbar' content='false'><meta name='robots' content='noindex'><meta name='robots' content='nofollow'><meta name='robots' content='noarchive'><meta name='robots' content='nosnippet'><meta name='robots' content='noodp'><meta name='viewport' content='width=device-width,height=device-height,initial-scale=1'><base target='_top'><title>Example Banner</title><style>button,html,p{margin:0;padding:0}body{min-width:100%;width:1px;margin:0;padding:0;background-color:transparent;font-family:-apple-system,BlinkMacSystemFont,'Apple SD Gothic Neo',Helvetica,'\ub9d1\uc740 \uace0\ub515','Malgun Gothic','\ub3cb\uc6c0',Dotum,sans-serif;font-size:12px;line-height:1.5;text-align:center;position:relative}body img{border:0;vertical-align:top}a{text-decoration:none;color:inherit}.creative{display:block;overflow:hidden;position:relative;max-height:80px;background-color:#f5f7f9;text-align:center}.creative::before{display:block;padding-top:21.334%;content:''}.creative img{position:absolute;top:0;left:0;right:0;bottom:0;width:100%;max-width:375px;margin:0 auto}</style></head><body><%= data.markup %></body></html>")
        setMacro(storage.getDisplayTagMacro() ?: "<%= data.markup %>")
        // The fields start at 0 and true, so any positive stored time is kept, and setEnabled
        // writes back only when the stored flag is false.
        setUpdatedAt(storage.getLastConfigAt())
        setEnabled(storage.isActive())

        loadServiceConfig()

        // Runs after loadServiceConfig so the comparison uses the key from the asset. A new key or
        // a missing uid gets a fresh install id, and the new key is stored for the next launch.
        if (uid.isEmpty() || !TextUtils.equals(this.appKey, storage.getAppKey())) {
            setUid(InstallIdProvider.getInstallId())
            storage.setAppKey(appKey)
        }
    }


    fun setUid(uid: String) {
        // Empty or unchanged values are ignored, so a stored uid is never cleared through here.
        if (uid.isNotEmpty() && this.uid != uid) {
            this.uid = uid
            storage.putPref(storage.uidKey, uid)
        }
    }

    fun setTag(tag: String) {
        if (tag.isNotEmpty() && this.tag != tag) {
            this.tag = tag
            storage.putPref(storage.displayTagKey, tag)
        }
    }

    fun setMacro(macro: String) {
        if (macro.isNotEmpty() && this.macro != macro) {
            this.macro = macro
            storage.putPref(storage.displayTagMacroKey, macro)
        }
    }

    fun setUpdatedAt(updatedAt: Long) {
        // Only newer times are accepted, and an older or equal stamp is dropped.
        if (updatedAt > this.updatedAt) {
            this.updatedAt = updatedAt
            storage.setLastConfigAt(updatedAt)
        }
    }

    fun setEnabled(enabled: Boolean) {
        if (enabled != this.enabled) {
            this.enabled = enabled
            storage.setActive(enabled)
        }
    }

    private fun loadServiceConfig() {
        val serviceContainer = ServiceContainer.get()
        val application = serviceContainer.context
        var json: JSONObject?

        try {
            val inputStream = application.assets.open("adrop_service.json")
            val text = inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            json = JSONObject(text)
            appKeyValue = json.optString("app_key")
            // Keeps the current URL when the asset has no server_url.
            serverUrl = json.optString("server_url", serverUrl)
        } catch (e: Exception) {
            // A missing or unparsable asset leaves appKeyValue null, so appKey reads as empty.
            logger.log("NOT_FOUND /project path/assets/adrop_service.json. $e")
        }
    }
}
