package adrop.nativead

import ads.di.ServiceContainer
import model.AdEvent

internal object AdTryTracker {
    suspend fun track(
        sdk: ServiceContainer,
        adView: AdView,
    ) {
        // No ad exists yet, so a fixed marker is sent as adId.
        sdk.adRepository.sendEvent(
            type = AdEvent.AD_TRY,
            adId = "AD_TRY",
            unitId = AdView.unitIdOf(adView),
        )
    }
}
