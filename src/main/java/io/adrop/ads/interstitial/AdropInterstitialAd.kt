/*
 * Wraps one interstitial ad unit for callers. `load` checks state and config, then queues load and
 * preload tasks on the service container's cache. `show` hands the loaded ad to an activity. The
 * implementation object is built lazily from the weak context and reused until `destroy`. That
 * call clears its references, schedules its web view for destruction and drops it, so the next
 * access builds a fresh one. Rejections are reported through the implementation's `sendEvent` with
 * an error code rather than thrown.
 */
package io.adrop.ads.interstitial

import android.app.Activity
import android.content.Context
import config.ConfigFetcher
import ads.di.ServiceContainer
import interstitial.InterstitialAdImpl
import interstitial.LoadTask
import interstitial.PreloadTask
import model.AdEvent
import model.AdUnit
import model.NullMarker
import app.webview.AdWebViews
import io.adrop.ads.Adrop
import io.adrop.ads.model.AdropErrorCode
import java.lang.ref.WeakReference

class AdropInterstitialAd(contextRef: WeakReference<Context?>, unitId: String) {

    val unitId: String
        get() = adUnit.unitId

    var interstitialAdListener: AdropInterstitialAdListener? = null

    constructor(context: Context, unitId: String) : this(WeakReference(context), unitId)

    private var _adropInterstitialAdImpl: InterstitialAdImpl? = null

    /**
     * The implementation is rebuilt whenever the backing field is null, for example after
     * `destroy`. If the context has been collected by then, it is built with a null context.
     */
    internal val adropInterstitialAdImpl: InterstitialAdImpl?
        get() {
            if (_adropInterstitialAdImpl == null) {
                val context = contextRef.get()
                _adropInterstitialAdImpl = InterstitialAdImpl(
                    WeakReference(context),
                    unitId, WeakReference(this)
                )
            }
            return _adropInterstitialAdImpl
        }

    private val contextRef: WeakReference<Context?> = contextRef

    /**
     * The public `unitId` getter reads from here, not from the constructor argument.
     */
    internal var adUnit: AdUnit = AdUnit(unitId, NullMarker.INTERSTITIAL)


    /**
     * Loaded means ad data exists and carries a non-empty web view key. A missing implementation,
     * missing data, or an empty or null key all count as not loaded.
     */
    fun isLoaded(): Boolean {
        val dataOrNull = adropInterstitialAdImpl?.adData ?: return false
        val webViewKey = dataOrNull.webViewKey
        return !webViewKey.isNullOrEmpty()
    }

    fun load() {
        val adImpl = adropInterstitialAdImpl ?: return

        // Checks run in this order, so an ad that is both loaded and loading reports duplicated
        // rather than loading.
        val errorCode = when {
            adImpl.unitId.isEmpty() -> AdropErrorCode.ERROR_CODE_INVALID_UNIT
            isLoaded() -> AdropErrorCode.ERROR_CODE_AD_LOAD_DUPLICATED
            adImpl.isLoading -> AdropErrorCode.ERROR_CODE_AD_LOADING
            else -> null
        }
        if (errorCode != null) {
            adImpl.sendEvent(AdEvent.INVALID, errorCode)
            return
        }

        val manager: ServiceContainer = try {
            // Reading config inside the try makes an uninitialized container fail here as an
            // initialize error instead of later.
            ServiceContainer.get().also { it.config }
        } catch (e: Exception) {
            adImpl.sendEvent(AdEvent.INVALID, AdropErrorCode.ERROR_CODE_INITIALIZE)
            return
        }
        // `LoadTask` is queued before the inactive check, so it is launched even when this load is
        // then rejected as inactive.
        manager.cache.launch(LoadTask(manager, adImpl))

        val config = manager.config
        val isProduction = Adrop.isProduction()
        val isEnabled = config.enabled
        // In production with config disabled, only unit ids containing the public test marker get
        // past this point.
        if (isProduction && !isEnabled && !adImpl.unitId.contains("PUBLIC_TEST_UNIT_ID")) {
            adImpl.sendEvent(AdEvent.INVALID, AdropErrorCode.ERROR_CODE_AD_INACTIVE)
            return
        }
        // Set before `PreloadTask` is queued, so a second `load` in the meantime is rejected as
        // loading.
        adImpl.isLoading = true

        manager.cache.launch(PreloadTask(manager, adImpl))

        // refresh the config once it is 30 minutes old
        val isConfigOutdated =
            (System.currentTimeMillis() - config.updatedAt) >= 1800000L
        if (isConfigOutdated) {
            // The fetch is queued after this load's tasks, so this load proceeds with the older
            // config.
            manager.cache.launch(ConfigFetcher(manager, config))
        }
    }

    fun show(fromActivity: Activity) {
        val adImpl = adropInterstitialAdImpl ?: return

        // Order matters: a loading ad reports loading even if already shown, and a shown ad
        // reports shown before the empty check.
        val errorCode = when {
            adImpl.isLoading -> AdropErrorCode.ERROR_CODE_AD_LOADING
            adImpl.isShown -> AdropErrorCode.ERROR_CODE_AD_SHOWN
            !isLoaded() -> AdropErrorCode.ERROR_CODE_AD_EMPTY
            else -> null
        }
        if (errorCode != null) {
            adImpl.sendEvent(AdEvent.OPEN_INVALID, errorCode)
            return
        }

        // `isShown` is set only when `show` returns without throwing; a thrown exception sends
        // `OPEN_INVALID` with no error code.
        try {
            adImpl.show(fromActivity)
            adImpl.isShown = true
        } catch (e: Exception) {
            adImpl.sendEvent(AdEvent.OPEN_INVALID, null)
        }
    }

    /**
     * Touches only the backing field, so `destroy` never creates an implementation just to clear
     * it.
     */
    fun destroy() {
        contextRef.clear()

        _adropInterstitialAdImpl?.contextRef?.clear()
        _adropInterstitialAdImpl?.adRef?.clear()

        val webViewKey = _adropInterstitialAdImpl?.adData?.webViewKey
        if (webViewKey != null) {
            AdWebViews.scheduleDestroy(webViewKey)
        }

        _adropInterstitialAdImpl = null
    }
}
