/*
 * Sends an AD_IMPR event for one ad id through the ad repository, tagged with the unit id read
 * from the given view.
 */
package adrop.nativead

import ads.di.ServiceContainer
import model.AdEvent

internal object AdImpressionTracker {
    suspend fun track(
        sdk: ServiceContainer,
        adView: AdView,
        adId: String,
    ) {
        // The unit id comes from the view.
        sdk.adRepository.sendEvent(
            type = AdEvent.AD_IMPR,
            adId = adId,
            unitId = AdView.unitIdOf(adView),
        )
    }
}
