package adrop.nativead

import ads.di.ServiceContainer
import app.webview.UrlOpenCallback
import model.AdEvent

/** A link opened in the native ad's page counts as a click, like a touch on its views. */
internal class WebViewListener(private val adView: AdView) : UrlOpenCallback {
    override fun onOpened() {
        // If there is no ad, or its click has already been counted, nothing is reported.
        val adId = adView.ad?.adId ?: return
        if (adView.clickHandled) return
        val sdk = ServiceContainer.get()
        // Tracking runs in the background, and reportEvent does not wait for it.
        sdk.cache.launch { AdClickTracker.track(sdk, adView, adId) }
        adView.reportEvent(AdEvent.AD_CLICK, null)
    }
}
