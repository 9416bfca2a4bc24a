/*
 * A web view that backs one native ad, which it holds weakly, so once that ad is collected every
 * listener call is skipped. load() rejects repeat, uninitialized or inactive requests, logs a try
 * event, starts AdLoader on the cache scope and refreshes stale config. Outcomes return through
 * reportEvent to the ad's listener on the main executor.
 */
package adrop.nativead

import ads.banner.webview.BannerWebClientHandler
import ads.di.ServiceContainer
import model.AdEvent
import ads.graphql.AdData
import app.ads.render.AdRenderer
import app.webview.AdWebViews
import app.webview.BaseWebView
import config.ConfigFetcher
import android.content.Context
import io.adrop.ads.Adrop
import io.adrop.ads.model.AdropErrorCode
import io.adrop.ads.nativeAd.AdropNativeAd
import java.lang.ref.WeakReference

internal class AdView(
    context: Context,
    private val nativeAdRef: WeakReference<AdropNativeAd>,
) : BaseWebView(context) {
    /**
     * Set by the validation callback; while it is non-null, further load() calls are rejected as
     * duplicates.
     */
    var ad: AdData? = null

    var loading: Boolean = false
    var impressionSent: Boolean = false
    var clickHandled: Boolean = false

    constructor(context: Context, nativeAd: AdropNativeAd) : this(context, WeakReference(nativeAd))

    private val unitId: String get() = nativeAd?.unitId ?: ""

    private val nativeAd: AdropNativeAd?
        get() = nativeAdRef.get()

    fun isNativeAdReleased(): Boolean {
        return nativeAd == null
    }

    override fun createController(): AdRenderer {
        return BannerWebClientHandler(this)
    }

    fun load() {
        // A load already in flight is reported as ERROR_CODE_AD_LOADING and then ignored by the
        // next check.
        if (loading) {
            reportEvent(AdEvent.INVALID, AdropErrorCode.ERROR_CODE_AD_LOADING)
        }

        if (loading) return

        if (ad != null) {
            reportEvent(AdEvent.INVALID, AdropErrorCode.ERROR_CODE_AD_LOAD_DUPLICATED)
            return
        }

        val hasSdk = try {
            ServiceContainer.get().config
            true
        } catch (e: Exception) {
            reportEvent(AdEvent.INVALID, AdropErrorCode.ERROR_CODE_INITIALIZE)
            false
        }
        if (!hasSdk) return

        val sdk = ServiceContainer.get()
        // The try event is sent before the inactive check, so it is logged even for loads rejected
        // below.
        sdk.cache.launch {
            AdTryTracker.track(
                sdk = sdk,
                adView = this@AdView,
            )
        }

        // In production a disabled config blocks loading, except for units whose id contains the
        // public test marker.
        if (Adrop.isProduction() && !sdk.config.enabled && !unitId.contains("PUBLIC_TEST_UNIT_ID")) {
            reportEvent(AdEvent.INVALID, AdropErrorCode.ERROR_CODE_AD_INACTIVE)
            return
        }

        // Set before the loader starts; AdLoader clears it on failure, and AdValidationCallback
        // clears it after the HTML loads.
        loading = true

        sdk.cache.launch {
            AdLoader(
                sdk = sdk,
                adView = this@AdView,
            ).load()
        }

        val config = sdk.config
        // Config that is at least 30 minutes old (1,800,000 ms) is refreshed in the background;
        // this load still uses the old config.
        if (System.currentTimeMillis() - config.updatedAt >= 30 * 60_000L) {
            sdk.cache.launch {
                ConfigFetcher(
                    service = sdk,
                    config = config,
                ).fetch()
            }
        }
    }

    override fun destroy() {
        // Clearing the reference first makes later dispatches and validateAd treat the native ad
        // as released.
        nativeAdRef.clear()

        ad?.let {
            it.adId?.let { adId ->
                AdWebViews.scheduleDestroy(adId)
            }
        }
        super.destroy()
    }

    fun reportEvent(type: AdEvent, errorCode: AdropErrorCode?) {
        ServiceContainer.get().mainExecutor.execute {
            dispatchEvent(type, this, errorCode)
        }
    }

    companion object {
        @Suppress("UNUSED")
        var instanceCount: Int = 0

        fun validateAd(
            adView: AdView,
            ad: AdData?,
        ): Boolean {
            // With the native ad gone, nothing is left to receive this ad, so its web view is
            // scheduled for destruction.
            if (adView.isNativeAdReleased()) {
                AdWebViews.scheduleDestroy(ad?.adId ?: "")
                return false
            }
            return true
        }

        private fun dispatchEvent(
            type: AdEvent,
            adView: AdView,
            errorCode: AdropErrorCode?,
        ) {
            when (type) {
                AdEvent.VALID -> {
                    adView.nativeAd?.let { ad ->
                        ad.listener?.onAdReceived(ad)
                    }
                }

                // A missing error code is reported to the listener as ERROR_CODE_AD_NO_FILL.
                AdEvent.INVALID -> {
                    adView.nativeAd?.let { ad ->
                        ad.listener?.onAdFailedToReceive(ad, errorCode ?: AdropErrorCode.ERROR_CODE_AD_NO_FILL)
                    }
                }

                AdEvent.AD_CLICK -> {
                    adView.nativeAd?.let { ad ->
                        ad.listener?.onAdClick(ad)
                    }
                }

                else -> Unit
            }
        }

        fun unitIdOf(adView: AdView): String {
            return adView.unitId
        }
    }
}
