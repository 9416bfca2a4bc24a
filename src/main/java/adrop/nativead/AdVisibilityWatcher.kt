package adrop.nativead

import android.graphics.Rect
import android.view.View
import ads.di.ServiceContainer
import app.imageloader.AdVisibilityListener
import io.adrop.ads.nativeAd.AdropNativeAd
import io.adrop.ads.nativeAd.AdropNativeAdView

internal class AdVisibilityWatcher(
    private val adView: AdropNativeAdView,
    private val nativeAd: AdropNativeAd,
) : AdVisibilityListener {

    override fun checkVisibility() {
        val view: View = adView
        // Share of the view's area visible on screen in percent, -1 if not shown or empty
        val visiblePercent = if (view.isShown) {
            val rect = Rect()
            view.getGlobalVisibleRect(rect)
            val visibleArea = rect.width() * rect.height()
            val totalArea = view.width * view.height
            // Integer math, so 99.9 percent rounds down to 99; a zero-size view yields -1 and
            // never counts.
            if (totalArea != 0) visibleArea * 100 / totalArea else -1
        } else {
            -1
        }
        // Only more than half visible counts; exactly 50 percent does not. E.g. 1000x200 view with
        // 600x200 visible gives 60 and passes.
        if (visiblePercent <= 50) return
        val adController = nativeAd.adController
        if (adController.impressionSent) return
        // Nothing is counted while the ad is still loading; a later check sends its impression.
        adController.ad?.adId?.let { adId ->
            // Set before the request is launched so a second check while it is in flight cannot
            // send a duplicate impression.
            adController.impressionSent = true
            ServiceContainer.get().let { sdk ->
                sdk.cache.launch {
                    AdImpressionTracker.track(
                        sdk = sdk,
                        adView = adController,
                        adId = adId,
                    )
                }
            }
        }
    }

    override fun onViewDetached() {
    }
}
