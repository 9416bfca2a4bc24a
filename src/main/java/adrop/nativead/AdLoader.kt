/*
 * Asks the repository for an ad for the view's unit and, when one with HTML comes back without an
 * error code, hands that HTML to the web view on the main executor. On that path the loading flag
 * stays set until the validation callback runs.
 */
package adrop.nativead

import ads.di.ServiceContainer
import model.AdEvent
import ads.graphql.AdData
import ads.graphql.AdDataResponse
import app.webview.AdWebViews

internal class AdLoader(
    private val sdk: ServiceContainer,
    private val adView: AdView,
) {
    suspend fun load() {
        val response = sdk.adRepository.queryInitialization(AdView.unitIdOf(adView))
        val ad = (response.response?.data as AdDataResponse?)?.ad
        val adId = ad?.adId ?: ""
        val errorCode = response.errorCode
        if (ad != null && errorCode == null && ad.html != null) {
            sdk.mainExecutor.execute {
                requestAd(adId, adView, ad)
            }
            return
        }

        // A missing ad, missing HTML or any error code ends here; a null error code reaches the
        // listener as no-fill.
        adView.reportEvent(AdEvent.INVALID, errorCode)
        adView.loading = false
    }

    private fun requestAd(
        adId: String,
        adView: AdView,
        ad: AdData,
    ) {
        AdWebViews.loadAd(
            txId = adId,
            webView = adView,
            html = ad.html,
            runnable = AdValidationCallback(adView, ad),
        )
    }
}
