package app.ads

import ads.di.ServiceContainer
import ads.graphql.AdDataResponse
import app.webview.AdWebViews
import model.AdEvent

/**
 * Fetches the rewarded unit's ad and loads its page into a RewardedWebView kept under its txId;
 * the ad counts as loaded once the page has finished.
 */
internal class RewardedPrefetch(
    private val container: ServiceContainer,
    private val receiver: RewardedResultReceiver,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The request runs in the background, and only the page load moves to the main thread.
        val result = container.adRepository.queryInitialization(receiver.unitId)
        val ad = (result.response?.data as AdDataResponse?)?.ad
        // The web view is created and loaded on the main thread.
        container.mainExecutor.execute {
            val context = receiver.contextRef.get()
            // A request error, or a context that has already been collected, ends the load as no
            // fill.
            if (result.errorCode != null || context == null) {
                receiver.isLoading = false
                receiver.postEvent(AdEvent.AD_NO_FILL, result.errorCode)
                return@execute
            }
            // isLoading is cleared on every outcome of the page load.
            AdWebViews.loadAd(ad?.txId ?: "", RewardedWebView(context, null), ad?.html) { errorCode ->
                receiver.isLoading = false
                // The ad is kept only when the page loaded without error and checkContextAlive
                // accepts it.
                if (errorCode == null && RewardedResultReceiver.checkContextAlive(receiver, ad)) {
                    receiver.adData = ad
                    receiver.postEvent(AdEvent.AD_LOAD)
                } else {
                    receiver.postEvent(AdEvent.AD_NO_FILL, errorCode)
                }
            }
        }
    }
}
