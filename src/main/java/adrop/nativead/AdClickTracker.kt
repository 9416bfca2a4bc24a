package adrop.nativead

import ads.di.ServiceContainer
import model.AdEvent

internal object AdClickTracker {
    suspend fun track(
        sdk: ServiceContainer,
        adView: AdView,
        unitId: String,
    ) {
        // The send result decides whether later clicks are allowed for this view.
        adView.clickAllowed = sdk.adRepository.sendEvent(
            type = AdEvent.AD_CLICK,
            load = unitId,
            unitId = AdView.unitIdOf(adView),
        )
    }
}
