package app.ads

import ads.di.ServiceContainer
import model.AdEvent

/** Counts a load attempt of the rewarded unit; no ad exists yet, so a fixed label is sent. */
internal class RewardedLoad(
    private val container: ServiceContainer,
    private val receiver: RewardedResultReceiver,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The result of sendEvent is neither awaited for a reply nor used.
        container.adRepository.sendEvent(AdEvent.AD_TRY, "AD_TRY", receiver.unitId)
    }
}
