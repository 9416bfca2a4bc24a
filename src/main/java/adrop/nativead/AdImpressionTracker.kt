package adrop.nativead

import ads.di.ServiceContainer
import model.AdEvent

internal object AdImpressionTracker {
    suspend fun track(
        sdk: ServiceContainer,
        adView: AdView,
        unitId: String,
    ) {
        // The ad id goes as load; the unit id comes from the view.
        sdk.adRepository.sendEvent(
            type = AdEvent.AD_IMPR,
            load = unitId,
            unitId = AdView.unitIdOf(adView),
        )
    }
}
