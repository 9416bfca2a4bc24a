package ads.banner.webview

import ads.di.ServiceContainer
import model.AdEvent

internal class TrackImpressionCoroutine(
    private val container: ServiceContainer,
    private val tag: String,
    private val view: BannerWebView,
) : suspend () -> Unit {
    override suspend fun invoke () {
        // tag is sent as the event's id argument, in the same position the click event uses for
        // ad.id.
        container.adRepository.sendEvent(AdEvent.AD_IMPR, tag, BannerWebView.unitIdOf(view))
    }
}
