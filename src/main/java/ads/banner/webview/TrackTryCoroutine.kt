/*
 * Records one load attempt as an AD_TRY event. With no ad loaded yet, a fixed label takes the ad
 * id's place.
 */
package ads.banner.webview

import ads.di.ServiceContainer
import model.AdEvent

internal class TrackTryCoroutine(
    private val container: ServiceContainer,
    private val view: BannerWebView,
) : suspend () -> Unit {
    override suspend fun invoke () {
        container.adRepository.sendEvent(AdEvent.AD_TRY, "AD_TRY", BannerWebView.unitIdOf(view))
    }
}
