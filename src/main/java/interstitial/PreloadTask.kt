package interstitial

import ads.di.ServiceContainer
import ads.graphql.AdDataResponse
import app.ads.ui.InterstitialView
import app.webview.AdWebViews
import model.AdEvent

/**
 * Fetches the interstitial unit's ad and loads its page into an InterstitialView kept under the
 * ad's webViewKey; the ad counts as loaded once the page has finished.
 */
internal class PreloadTask(
    private val container: ServiceContainer,
    private val adImpl: InterstitialAdImpl,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val result = container.adRepository.queryInitialization(adImpl.unitId)
        val ad = (result.response?.data as AdDataResponse?)?.ad
        // The query runs on the calling coroutine, but views and the adImpl state are only touched
        // on the main thread.
        container.mainExecutor.execute {
            val context = adImpl.contextRef.get()
            // A query error or a collected context both end loading as INVALID without creating a
            // page.
            if (result.errorCode != null || context == null) {
                adImpl.isLoading = false
                adImpl.sendEvent(AdEvent.INVALID, result.errorCode)
                return@execute
            }
            AdWebViews.loadAd(ad?.webViewKey ?: "", InterstitialView(context, null), ad?.html) { errorCode ->
                adImpl.isLoading = false
                // adData is set only when the page finished without an error code.
                if (errorCode == null) adImpl.adData = ad
                adImpl.sendEvent(if (errorCode == null) AdEvent.AD_LOAD else AdEvent.INVALID, errorCode)
            }
        }
    }
}
