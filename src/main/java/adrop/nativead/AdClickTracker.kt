package adrop.nativead

import ads.di.ServiceContainer
import model.AdEvent

internal object AdClickTracker {
    suspend fun track(
        sdk: ServiceContainer,
        adView: AdView,
        adId: String,
    ) {
        // Once the server has the click, later clicks of this view are not counted again.
        adView.clickHandled = sdk.adRepository.sendEvent(
            type = AdEvent.AD_CLICK,
            adId = adId,
            unitId = AdView.unitIdOf(adView),
        )
    }
}
