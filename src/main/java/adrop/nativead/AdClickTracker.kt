package adrop.nativead

import ads.di.ServiceContainer
import model.AdEvent

internal object AdClickTracker {
    suspend fun track(
        sdk: ServiceContainer,
        adView: AdView,
        adId: String,
    ) {
        // The send result decides whether later clicks are allowed for this view.
        adView.clickAllowed = sdk.adRepository.sendEvent(
            type = AdEvent.AD_CLICK,
            adId = adId,
            unitId = AdView.unitIdOf(adView),
        )
    }
}
