package app.ads

import ads.di.ServiceContainer
import model.AdEvent

/** Reports the click; once the server has it, later clicks of the ad are not counted again. */
internal class ClickTask(
    private val container: ServiceContainer,
    private val receiver: RewardedResultReceiver,
    private val txId: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // A false result from sendEvent leaves clickHandled false, so the next click is reported
        // again.
        receiver.clickHandled = container.adRepository.sendEvent(AdEvent.AD_CLICK, txId, receiver.unitId)
    }
}
