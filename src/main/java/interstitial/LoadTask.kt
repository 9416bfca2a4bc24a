package interstitial

import ads.di.ServiceContainer
import model.AdEvent

/** Counts a load attempt of the interstitial unit; no ad exists yet, so a fixed label is sent. */
internal class LoadTask(
    private val container: ServiceContainer,
    private val adImpl: InterstitialAdImpl,
) : suspend () -> Unit {
    /**
     * Sent before any fetch, so loads that fail are still counted; the server receives the label
     * and the unit id joined as "AD_TRY@<unitId>".
     */
    override suspend fun invoke() {
        container.adRepository.sendEvent(AdEvent.AD_TRY, "AD_TRY", adImpl.unitId)
    }
}
