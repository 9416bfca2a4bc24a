/*
 * Public handle for one rewarded ad unit. It checks each call, then hands the work to a
 * `RewardedResultReceiver` that it creates lazily and that holds the ad data and the loading and
 * shown flags. `load` rejects bad states with INVALID events, checks that the `ServiceContainer`
 * is ready, and then launches load, prefetch and config tasks on the container cache. `show` needs
 * a loaded ad that has not been shown yet. `destroy` drops the receiver and releases the web view
 * and player cached under its transaction id.
 */
package io.adrop.ads.rewardedAd

import android.app.Activity
import android.content.Context
import app.ads.RewardedLoad
import app.ads.RewardedPrefetch
import app.ads.RewardedResultReceiver
import app.webview.AdWebViews
import config.ConfigFetcher
import ads.di.ServiceContainer
import io.adrop.ads.Adrop
import io.adrop.ads.model.AdropErrorCode
import java.lang.ref.WeakReference
import model.AdEvent
import model.AdUnit
import model.NullMarker
import unnamed.AdPlayerViews

class AdropRewardedAd internal constructor(
    private val contextRef: WeakReference<Context>,
    unitId: String
) {
    // region Properties

    val unitId: String
        get() = adUnit.unitId

    /**
     * Built from the constructor's id with the REWARDED marker; the public `unitId` reads back
     * through it.
     */
    internal var adUnit: AdUnit = AdUnit(unitId, NullMarker.REWARDED)

    private var _adropRewardedAdImpl: RewardedResultReceiver? = null
    /**
     * Builds the receiver on first access and keeps it in the backing field. After `destroy`
     * clears that field, the next access builds a new one. Each receiver gets its own new weak
     * references, so clearing them does not clear this object's `contextRef`.
     */
    internal val adropRewardedAdImpl: RewardedResultReceiver?
        get() {
            if (_adropRewardedAdImpl == null) {
                _adropRewardedAdImpl = RewardedResultReceiver(
                    contextRef = WeakReference(contextRef.get()),
                    unitId = unitId,
                    parentRef = WeakReference(this)
                )
            }
            return _adropRewardedAdImpl
        }

    var rewardedAdListener: AdropRewardedAdListener? = null

    /**
     * Reads the backing field rather than the lazy getter, so checking this never creates a
     * receiver. It is true only while the ad data holds a non-empty transaction id.
     */
    val isLoaded: Boolean
        get() = _adropRewardedAdImpl?.adData?.txId?.isNotEmpty() == true

    // endregion

    // region Constructor

    constructor(context: Context, unitId: String) : this(
        contextRef = WeakReference(context),
        unitId = unitId
    )

    // endregion

    // region Load

    fun load() {
        val impl = adropRewardedAdImpl ?: return

        // The first matching case wins. For example, an ad that is already loaded and also loading
        // reports AD_LOAD_DUPLICATED, not AD_LOADING.
        val preError: AdropErrorCode? = when {
            impl.unitId.isEmpty() -> AdropErrorCode.ERROR_CODE_INVALID_UNIT
            impl.adData?.txId?.isNotEmpty() == true -> AdropErrorCode.ERROR_CODE_AD_LOAD_DUPLICATED
            impl.isLoading -> AdropErrorCode.ERROR_CODE_AD_LOADING
            else -> null
        }

        if (preError != null) {
            impl.postEvent(AdEvent.INVALID, preError)
            return
        }

        var initialized = true
        try {
            // Reading config is only a probe: if the container is not initialized this throws, and
            // the load stops with an initialize error.
            ServiceContainer.get().config
        } catch (err: Exception) {
            initialized = false
            impl.postEvent(AdEvent.INVALID, AdropErrorCode.ERROR_CODE_INITIALIZE)
        }

        if (!initialized) {
            return
        }

        // The probe above succeeded, so fetching the container again here is expected not to
        // throw.
        val container = ServiceContainer.get()
        container.cache.launch(RewardedLoad(container, impl))

        // Test unit ids are never blocked, even in production with config disabled. The load task
        // is already launched before this check.
        val isBlocked = Adrop.isProduction()
                && !container.config.enabled
                && !impl.unitId.contains("PUBLIC_TEST_UNIT_ID")

        // A blocked load posts AD_INACTIVE and leaves `isLoading` false, so a later `load` is not
        // rejected as already loading.
        if (isBlocked) {
            impl.postEvent(AdEvent.INVALID, AdropErrorCode.ERROR_CODE_AD_INACTIVE)
        } else {
            impl.isLoading = true
            container.cache.launch(RewardedPrefetch(container, impl))

            // Refresh the configuration when it is older than 30 minutes
            val config = container.config
            // 30 * 60 * 1000 = 1,800,000 ms; a config updatedAt of 0 always triggers a refresh.
            if (System.currentTimeMillis() - config.updatedAt >= 30 * 60 * 1000L) {
                container.cache.launch(ConfigFetcher(container, config))
            }
        }
    }

    fun show(fromActivity: Activity, userDidEarnRewardHandler: (Int, Int) -> Unit) {
        val impl = adropRewardedAdImpl ?: return

        // Loading is checked before shown, and shown before empty. A receiver that is still
        // loading therefore reports AD_LOADING even if it has no ad data.
        val preErr: AdropErrorCode? = when {
            impl.isLoading -> AdropErrorCode.ERROR_CODE_AD_LOADING
            impl.isShown -> AdropErrorCode.ERROR_CODE_AD_SHOWN
            impl.adData?.txId.isNullOrEmpty() -> AdropErrorCode.ERROR_CODE_AD_EMPTY
            else -> null
        }

        if (preErr != null) {
            impl.postEvent(AdEvent.OPEN_INVALID, preErr)
            return
        }

        // `isShown` is set only after `launchActivity` returns. If the launch throws, the handler
        // stays stored and OPEN_INVALID is posted with a null error code.
        try {
            impl.rewardListener = userDidEarnRewardHandler
            impl.launchActivity(fromActivity)
            impl.isShown = true
        } catch (err: Exception) {
            impl.postEvent(AdEvent.OPEN_INVALID, null)
        }
    }

    fun destroy() {
        // Going through the lazy getter means a call after an earlier `destroy` first builds a
        // receiver and then discards it below.
        val impl = adropRewardedAdImpl

        if (impl != null) {
            impl.contextRef.clear()
            impl.parentRef.clear()
            impl.rewardListener = null

            // The web view and player caches are keyed by transaction id, so they are released
            // only when ad data with an id exists.
            val tx = impl.adData?.txId
            if (tx != null) {
                AdWebViews.scheduleDestroy(tx)
                AdPlayerViews.release(tx)
            }
        }

        _adropRewardedAdImpl = null
        contextRef.clear()
    }

    // endregion
}
