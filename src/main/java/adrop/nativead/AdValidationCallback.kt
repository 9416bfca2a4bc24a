/*
 * Invoked as the completion callback given to AdWebViews.loadAd. It clears the loading flag and
 * then either stores the ad, installs click handling and reports VALID, or drops the ad and
 * reports INVALID.
 */
package adrop.nativead

import ads.graphql.AdData
import app.webview.UrlOpenWebViewClient
import model.AdEvent
import io.adrop.ads.model.AdropErrorCode

internal class AdValidationCallback(
    private val adView: AdView,
    private val ad: AdData,
) : (AdropErrorCode?) -> Unit {
    override fun invoke(errorCode: AdropErrorCode?) {
        adView.loading = false
        // If the native ad was already released, its web view is scheduled for destruction and
        // nothing is reported.
        if (!AdView.validateAd(adView, ad)) return

        if (ad.adId.isNullOrEmpty() || ad.status != 4 || errorCode != null) {
            adView.ad = null
            adView.reportEvent(AdEvent.INVALID, errorCode)
            return
        }

        adView.ad = ad
        adView.webViewClient = UrlOpenWebViewClient().also {
            it.callback = WebViewListener(adView)
        }
        adView.reportEvent(AdEvent.VALID, null)
    }
}
