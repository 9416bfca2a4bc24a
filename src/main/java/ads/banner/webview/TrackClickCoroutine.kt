/*
 * Reports a click on one ad to the repository as an AD_CLICK event.
 */
package ads.banner.webview

import ads.di.ServiceContainer
import ads.graphql.AdData
import model.AdEvent

internal class TrackClickCoroutine(
    private val container: ServiceContainer,
    private val ad: AdData,
    private val view: BannerWebView,
) : suspend () -> Unit {
    override suspend fun invoke () {
        // The unit id is read when this runs, so it is empty once the parent banner is gone.
        container.adRepository.sendEvent(AdEvent.AD_CLICK, ad.id, BannerWebView.unitIdOf(view))
    }
}
