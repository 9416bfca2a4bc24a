package ads.banner.webview

import ads.di.ServiceContainer
import model.AdEvent

internal class TrackImpressionCoroutine(
    private val container: ServiceContainer,
    private val adId: String,
    private val view: BannerWebView,
) : suspend () -> Unit {
    override suspend fun invoke () {
        // Sent in the same position the click event uses for ad.id.
        container.adRepository.sendEvent(AdEvent.AD_IMPR, adId, BannerWebView.unitIdOf(view))
    }
}
