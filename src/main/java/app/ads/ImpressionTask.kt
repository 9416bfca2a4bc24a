/*
 * When invoked, reports an impression of txId for the receiver's unit. Unlike ClickTask, it
 * ignores what sendEvent returns.
 */
package app.ads

import ads.di.ServiceContainer
import model.AdEvent

internal class ImpressionTask(
    private val container: ServiceContainer,
    private val receiver: RewardedResultReceiver,
    private val txId: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        container.adRepository.sendEvent(AdEvent.AD_IMPR, txId, receiver.unitId)
    }
}
